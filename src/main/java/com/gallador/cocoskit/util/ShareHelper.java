/*
 * Launches Android share intents for a text message with an optional image and reports the outcome
 * to native code through onShareLaunched or onShareFailed. getShareIntent builds an ACTION_SEND
 * intent. When an image path is given, it copies the decoded image into the public Pictures
 * directory and attaches a file URI to that copy. share shows the system chooser. shareOnChannel
 * converts a channel name to TargetChannel, pins the intent to the first installed activity whose
 * package matches that channel, and shows a toast when none matches.
 */
package com.gallador.cocoskit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareHelper
{
	/*
	 * Notes on Android Sharing
	 * 
	 * This is done via the standard Intent framework. Besides the Twitter/Facebook apps, the amazon apps
	 * 'com.amazon.unifiedsharetwitter' and 'com.amazon.unifiedsharefacebook' are also accepted as share targets.
	 * 
	 * We can target each individual channel by searching the OS level 'activities' for ones with a certain package name.
	 * StartsWith and Contains are used in the functions below.
	 * 
	 */
	
	private static final String LOG_TAG = "SHARE_HELPER_JAVA";
	
	
	/**
	 * Constant names must match the strings passed to shareOnChannel exactly, because valueOf is
	 * case-sensitive.
	 */
	static enum TargetChannel {TWITTER, FACEBOOK};
	
	//Static Share Intent
	private static Intent getShareIntent(final String message, final String imagePath)
	{
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		if (imagePath != null && imagePath.length() > 0)
		{
			// The MIME subtype comes straight from the extension, e.g. "shot.png" gives
			// "image/png"; a non-empty path with no usable extension throws instead of falling
			// back to text.
			if (getFileExtension(imagePath).length() > 0)
			{
				intent.setType("image/" + getFileExtension(imagePath));
				intent.putExtra(Intent.EXTRA_STREAM, getUriForImagePath(imagePath));
			}
			else
			{
				throw new IllegalArgumentException("Wrong image file format passed to getShareIntent");
			}
		}
		else
		{
			intent.setType("text/plain");
		}
		return intent;
	}
	
	private static String getFileExtension(final String path)
	{
		String extension = "";
		// A dot at index 0, as in ".png", counts as no extension, and so does a path without a
		// dot; both return "".
		final int i = path.lastIndexOf('.');
		if (i > 0)
		{
			extension = path.substring(i+1);
		}
		return extension;
	}
	
	private static String getImageNameFromFilePath(final String path)
	{
		String name = "";
		final int i = path.lastIndexOf('/');
		// A path without a slash, or whose only slash is its first character, yields an empty
		// name.
		if (i > 0)
		{
			name = path.substring(i + 1);
		}
		return name;
	}
	
	private static Uri getUriForImagePath(final String  imagePath)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inPreferQualityOverSpeed = true;
		
		final Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
	    
	    final String imageName = getImageNameFromFilePath(imagePath);
	    final File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    // mkdir creates only the last directory level and its result is not checked; if the
	    // directory is missing, opening the stream below fails and the failure is logged.
	    storageDirectory.mkdir();
	    
	    final String newImagePath = storageDirectory.toString() + File.separator + imageName;
	    final File imageFile = new File(newImagePath);
	    
	    try
	    {
	    	// An image that cannot be decoded, such as a missing file, is not written either.
	    	if (bitmap == null) throw new FileNotFoundException("Could not decode " + imagePath);
	    	final FileOutputStream outStream = new FileOutputStream(imageFile);
	    	
	    	Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	    	// Only a lowercase "png" extension selects PNG; every other extension, including
	    	// "PNG", is re-encoded as JPEG at quality 100.
	    	if(getFileExtension(imagePath).equals("png")) compressFormat = Bitmap.CompressFormat.PNG;
	    	
	    	bitmap.compress(compressFormat, 100, outStream);
	    	outStream.flush();
	    	outStream.close();
	    }
	    catch(FileNotFoundException e)
	    {
	    	Log.e(LOG_TAG, e.getMessage(), e);
	    }
	    catch(IOException e)
	    {
	    	Log.e(LOG_TAG, e.getMessage(), e);
	    }
	    
	    // The URI is built from the destination path whether or not the copy succeeded.
	    final Uri uri = Uri.fromFile(imageFile);
	    
	    return uri;
	    
	}
	
	private static boolean customiseIntentForChannel(final Intent intent, TargetChannel channel)
	{
		// Searches the activities able to handle the intent for one whose package matches the requested channel.
		
		final Activity currentAcivity = ActivityLocator.getActivity();
		
		final PackageManager pm = currentAcivity.getPackageManager();
		// Candidates are the activities that resolve this ACTION_SEND intent with its MIME type;
		// the first match in the returned order wins.
		final List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		for(ResolveInfo info : infos)
		{
			final ActivityInfo activityInfo = info.activityInfo;
			final String packageName = activityInfo.applicationInfo.packageName;
			if(channel == TargetChannel.TWITTER)
			{
				if(packageName.startsWith("com.twitter.android") || packageName.contains("com.amazon.unifiedsharetwitter"))
				{
					// Setting an explicit component makes startActivity open that app directly,
					// with no chooser.
					intent.setClassName(activityInfo.packageName, activityInfo.name);
					return true;
				}
			}
			else if(channel == TargetChannel.FACEBOOK)
			{
				if(packageName.contains("com.facebook.katana") || packageName.contains("com.amazon.unifiedsharefacebook"))
				{
					intent.setClassName(activityInfo.packageName, activityInfo.name);
					return true;
				}
			}
		}
		
		Log.d(LOG_TAG, "No suitable app component found for channel " + channel.toString());
		
		return false;
	}
	
	private static void displayErrorToastForChannel(final TargetChannel channel)
	{
		// The toast is created and shown on the UI thread through ThreadHelper.
		ThreadHelper.callOnUIThread(new Runnable()
		{
			public void run()
			{
				String message = "";
				
				switch(channel)
				{
					case TWITTER:
						message = "Twitter application not found on device.";
					break;
					
					case FACEBOOK:
						message = "Facebook application not found on device.";
					break;
				}
				
				final Activity currentActivity = ActivityLocator.getActivity();
				final Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	/*
	 * SHARE FUNCTIONS
	 */
	
	public static void share(final String message, final String path)
	{
		
		final Intent intent = getShareIntent(message, path);
		
		try
		{
			final String shareMessage = ActivityLocator.getActivity().getTitle() + " Share";
			ActivityLocator.getActivity().startActivity(Intent.createChooser(intent,  shareMessage));
			// This reports that the chooser was opened, not that the user finished sharing.
			onShareLaunched();
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			onShareFailed("No Activity found to handle share intent");
		}
	}

	public static void shareOnChannel(final String message, final String path, final String channelName)
	{
		
		TargetChannel currentChannel;
		try
		{
			// An unknown or null name makes valueOf throw; the method then returns without calling
			// onShareFailed, so native code gets no callback.
			currentChannel = TargetChannel.valueOf(channelName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// The intent, and any image copy, is built before the channel check, so the copy is
		// written even when no matching app is installed.
		final Intent intent = getShareIntent(message, path);
		
		if(customiseIntentForChannel(intent, currentChannel))
		{
			ActivityLocator.getActivity().startActivity(intent);
			onShareLaunched();
		}
		else
		{
			// The failure goes to native code first; the toast is only queued on the UI thread
			// afterwards.
			onShareFailed("Share channel: " + channelName + " not available");
			displayErrorToastForChannel(currentChannel);
		}
	}
	
	/**
	 * Native callbacks, invoked synchronously on the thread that called share or shareOnChannel.
	 */
	public native static void onShareLaunched();
	public native static void onShareFailed(String reason);
}
