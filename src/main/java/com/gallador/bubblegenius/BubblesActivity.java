/*
 * Google Play build of the game activity. On top of the shared setup, each onStart starts the
 * Firebase default app if none exists and asks the push receiver for a token. Service startup adds
 * the Play Games and Play Billing services after the common ones.
 */
package com.gallador.bubblegenius;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.gallador.bubblegenius.common.BubblesActivityCommon;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.fcm.PushNotificationReceiverFCM;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.ogk.ServicesManager;

public class BubblesActivity extends BubblesActivityCommon {
    private static final String LOG_TAG = "BubblesActivity";

    //Initialize firebases and push notifications on start
    @Override
    public void onStart() {
        super.onStart();
        // initializeApp runs only when no app exists yet, so repeated onStart calls on each return
        // to the foreground don't create the default app twice.
        if(FirebaseApp.getApps().isEmpty()) {
            FirebaseApp.initializeApp(this);
        }

        PushNotificationReceiverFCM.tryGetFCMToken();

        Log.d(LOG_TAG, "onStart");
    }

    @Override
    protected void startServices() {
        // The base call registers the shared services first, so these two are added after them.
        super.startServices();
        ServicesManager servicesManager = ServicesManager.getInstance();
        servicesManager.addService(new GooglePlayGamesService());
        servicesManager.addService(new GooglePlayBillingService());
    }

    // Google Play variant
    @Override
    public int getAndroidVariant() {
        // PlatformAndroid.getReviewPageURI maps 1 to the Google Play review URL.
        return 1;
    }
}
