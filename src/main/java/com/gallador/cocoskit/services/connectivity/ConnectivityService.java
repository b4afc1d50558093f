/*
 * Maps the active network to an integer status for native code, either on request or when a
 * connectivity broadcast arrives. Both paths use convertToNativeConnectionStatus, and the
 * broadcast path delivers its result on the GL thread.
 */
package com.gallador.cocoskit.services.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

public class ConnectivityService extends BroadcastReceiver
{
	/**
	 * Codes: 1 for no network or not connected, 3 for connected Wi-Fi, 2 for connected mobile, 0
	 * for any other connected type such as Ethernet.
	 */
	private static int convertToNativeConnectionStatus(NetworkInfo info)
	{
		if (info == null || info.getState() != NetworkInfo.State.CONNECTED)
			return 1;

		else if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 3;

		else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 2;

		return 0;
	}

	// Returns the current connection status in its native form.
	@SuppressWarnings("deprecation")
	public static int updateConnectionStatus()
	{
		// Needs a current activity, unlike onReceive, which returns early without one.
		ConnectivityManager connectivityManager = (ConnectivityManager)ActivityLocator.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return convertToNativeConnectionStatus(activeNetworkInfo);
	}

	// Respond to connectivity state changing and notify the instance.
	@Override
	public void onReceive(Context context, Intent intent) {

		final Activity activity = ActivityLocator.getActivity();
		if (activity == null) {
			return;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		final int nativeConnectionStatus = convertToNativeConnectionStatus(activeNetworkInfo);

		// The status is read on the receiver thread and delivered on the GL thread; the native
		// return value is ignored.
		ThreadHelper.callOnGLThread(new Runnable() {
			@Override
			public void run() {
				onNetworkStatusChanged(nativeConnectionStatus);
			}
		});
	}

	native int onNetworkStatusChanged(int value);
}
