/*
 * Static device helpers that build a device id string, toggle the keep-screen-on flag of the
 * current activity's window and report memory figures. Every memory result is in whole mebibytes,
 * truncated by integer division before the int cast.
 */
package com.gallador.cocoskit.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

public class DeviceUtils {
	
	public static String getDeviceId()
	{
		String id = "";
		// Example: manufacturer "M" and model "X" give "M,X"; the comma separates the two parts
		// and nothing follows the model.
		id += android.os.Build.MANUFACTURER+",";
		id += android.os.Build.MODEL;
		
		return id;
	}
	
	public static void allowSleep(final boolean canSleep)
	{
		// The window change runs on the UI thread through ThreadHelper, so the canSleep parameter
		// must be final to be captured by the Runnable.
		ThreadHelper.callOnUIThread(new Runnable()
		{
			public void  run()
			{
				final Activity activity = ActivityLocator.getActivity();
				final Window window = activity.getWindow();
				// true clears FLAG_KEEP_SCREEN_ON so the screen may turn off; false adds it so the
				// screen stays on.
				if(canSleep)
				{
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	public static int getCurrentMemoryUsage()
	{
		final Runtime runtime = Runtime.getRuntime();
		
		// Used heap is allocated minus free; e.g. 48 MiB allocated with 16 MiB free returns 32.
		final long curMemory = runtime.totalMemory() - runtime.freeMemory();
		
		return (int) (curMemory / (1024*1024));
	}
	
	public static int getPotentialMemory()
	{
		final Runtime runtime = Runtime.getRuntime();
		
		final long maxMemory = runtime.maxMemory();
		
		// maxMemory is the heap ceiling the VM may grow to, e.g. 268435456 bytes gives 256.
		return (int) (maxMemory / (1024*1024));
	}
	
	public static boolean supportsEmoji()
	{
		// KITKAT is API level 19; any lower level reports false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	@SuppressLint("NewApi")
	public static int getTotalSystemMemory()
	{
		final ActivityManager actManager = (ActivityManager) ActivityLocator.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// totalMem is the device's total RAM; e.g. 2147483648 bytes gives 2048.
		final long availableMemory = memInfo.totalMem;
		return (int) (availableMemory / (1024*1024));
	}
}
