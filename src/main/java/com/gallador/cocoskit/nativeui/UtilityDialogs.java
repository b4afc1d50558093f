/*
 * Shows Android alert dialogs on request from native code, building them on the UI thread through
 * runOnUiThread because callers may be on another thread. Both kinds share a builder with a light
 * Holo theme, a title and a message. Only the confirmation dialog reports back, through the native
 * onResult.
 */
package com.gallador.cocoskit.nativeui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gallador.ogk.ActivityLocator;

public class UtilityDialogs
{
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private static AlertDialog.Builder getDialogBuilderWithTitleAndText(final String title, final String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLocator.getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		
		builder.setMessage(text)
		.setTitle(title);
		
		return builder;
	}
	
    /**
     * Reports the choice to native code once: true for the confirm button, false for the decline
     * button or when the dialog is cancelled (back or a tap outside).
     */
    public static void showConfirmationDialog(final String title, final String text, final String confirmText, final String declineText)
    {
    	//post runnable to UI thread
    	ActivityLocator.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = getDialogBuilderWithTitleAndText(title, text);
				builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// dismiss does not fire the cancel listener, so a button press reports
						// exactly one result, and onCancel covers only back presses and outside
						// taps.
						dialog.dismiss();
						
						onResult(true);
					}
				});

				builder.setNegativeButton(declineText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						onResult(false);
					}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						onResult(false);
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});	    	
    }
    
    /**
     * Reports no result to native code; the OK button only closes the dialog.
     */
    public static void showInfoDialog(final String title, final String text)
    {
    	//post runnable to UI thread
    	ActivityLocator.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = getDialogBuilderWithTitleAndText(title, text);

				builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});	    	
    }
    
    /**
     * Implemented on the native side; the dialog listeners call it on the UI thread.
     */
    private static native void onResult(boolean result);
}
