/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService),
 * which needs Google Play services and the Firebase Gradle plugin: a plain Service whose message
 * and token callbacks do nothing unless a subclass overrides them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /** Nothing binds to this service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
