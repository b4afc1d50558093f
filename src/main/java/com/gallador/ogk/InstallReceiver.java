/*
 * Forwards an incoming broadcast to receivers named by class in the app's manifest metadata. Each
 * one is created by reflection and gets the same context and intent. A failure in one receiver is
 * logged and skipped, so later receivers still run.
 */
package com.gallador.ogk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/*
InstallReceiver forwards the received intent to each BroadcastReceiver class named in the application metadata, e.g.:
    <application ...>
      <meta-data android:name="com.gallador.ogk.InstallReceiver.Receiver1" android:value="com.adjust.sdk.AdjustReferrerReceiver"/>
      <meta-data android:name="com.gallador.ogk.InstallReceiver.Receiver2" android:value="com.someothersdk.sdk.ReferrerReceiver"/>
    </application>
The keys are numbered from 1; forwarding stops at the first missing key.
*/

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The loop has no upper bound and stops at the first index whose lookup returns null, so
        // with Receiver1, Receiver2 and Receiver4 defined, only the first two are notified.
        for (int i = 1; ; ++i) {
            String name = "com.gallador.ogk.InstallReceiver.Receiver" + i;
            String receiverClassName = getMetadata(context, name);
            if (receiverClassName == null) {
                break;
            } else {
                try {
                    // The class needs an accessible no-argument constructor, and a fresh instance
                    // is made for each broadcast.
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receiverClassName).newInstance();
                    receiver.onReceive(context, intent);
                    Log.d("InstallReceiver", String.format("Class %s notified of install intent", receiverClassName));
                } catch (ClassNotFoundException ex) {
                    Log.e("InstallReceiver", String.format("Class %s could not be loaded.", receiverClassName));
                    continue;
                } catch (InstantiationException ex2) {
                    Log.e("InstallReceiver", String.format("Class %s could not be constructed", receiverClassName));
                    continue;
                } catch (IllegalAccessException ex3) {
                    Log.e("InstallReceiver", String.format("Class %s has private constructor", receiverClassName));
                    continue;
                } catch (Exception ex4) {
                    // Also catches exceptions thrown from inside the target receiver's onReceive.
                    Log.e("InstallReceiver", String.format("Unknown exception encountered when trying to notify %s", receiverClassName));
                }
            }
        }
    }

    /**
     * Returns null for a missing key or when the metadata bundle is absent, since the resulting
     * exception is caught; a null result ends the forwarding loop.
     */
    String getMetadata(Context context, String key) {
        try {
            // Without GET_META_DATA, metaData would be null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key);
        } catch (Exception ex) {
        }
        return null;
    }

    String getPackageName(Context context) {
        return context.getPackageName();
    }
}
