/*
 * Fetches the Google Play advertising ID once in the background and caches it for synchronous
 * reads. init() starts an AsyncTask. Its background step asks AdvertisingIdClient for the info
 * using the current activity. Its completion step stores the result and notifies native code.
 * getAdvertisingID() answers only from that cached static, so callers get a real value only after
 * the native notification has fired.
 */
package com.gallador.cocoskit.utils.advertisingid;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.gallador.ogk.ActivityLocator;

import java.io.IOException;

public class AdvertisingID {

    private static final String LOG_TAG = "AdvertisingID";
    /**
     * Stays null until the task finishes, and stays null if the lookup failed.
     */
    private static AdvertisingIdClient.Info adClientInfo = null;

    public static String getAdvertisingID(){

        // Returns the empty string in three cases: the lookup has not finished yet, it failed, or
        // the user has limited ad tracking.
        if(adClientInfo != null)
        {
            if(adClientInfo.isLimitAdTrackingEnabled())
            {
                return "";
            }
            else
            {
                return adClientInfo.getId();
            }
        }
        else
        {
            return "";
        }
    }

    public static void init() {
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                // Each caught failure returns null instead of throwing, so onPostExecute still
                // runs and native code is still notified, even with no ID.
                try {
                    Log.d(LOG_TAG, "Trying to get Advertising Client");
                    return AdvertisingIdClient
                            .getAdvertisingIdInfo(ActivityLocator.getActivity());
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: IOException");
                    e.printStackTrace();
                    return null;
                } catch (IllegalStateException e) {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: IllegalStateException");
                    e.printStackTrace();
                    return null;
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: GooglePlayServicesNotAvailableException");
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info info) {
                // AsyncTask runs onPostExecute on the main thread, so the cache is written and
                // native code notified from there.
                saveAdClient(info);
            }
        }.execute();
    }

    private static void saveAdClient(AdvertisingIdClient.Info info) {
        adClientInfo = info;
        // Runs after the assignment, so a native handler that calls getAdvertisingID() already
        // sees the new state, including the empty string when info is null.
        nativeOnInfoLoaded();
    }

    private native static void nativeOnInfoLoaded();
}
