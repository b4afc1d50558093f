/*
 * Receives Firebase Cloud Messaging callbacks and hands their data to PushNotificationDelegate.
 * tryGetFCMToken asks the instance-id service for the current registration token asynchronously
 * and passes it to the delegate's static setter. onNewToken forwards refreshed tokens, and
 * onMessageReceived forwards the title, body and sound of incoming messages. Both service
 * callbacks reach the delegate through getInstance and do nothing while it returns null.
 */
package com.gallador.cocoskit.services.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;

public class PushNotificationReceiverFCM extends FirebaseMessagingService {
    private static final String LOG_TAG = "NotificationReceiverFCM";

    public static void tryGetFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task or a missing result drops the token silently, and nothing
                        // here retries the request.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            return;
                        }
                        PushNotificationDelegate.setPushNotificationToken(task.getResult().getToken());
                    }
                });
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "onReceive");
        PushNotificationDelegate pushNotificationDelegate = PushNotificationDelegate.getInstance();
        // Messages without a notification payload, such as data-only ones, are ignored.
        if (pushNotificationDelegate != null && remoteMessage.getNotification() != null) {
            pushNotificationDelegate.handleNotification(
                remoteMessage.getNotification().getTitle(),
                remoteMessage.getNotification().getBody(),
                remoteMessage.getNotification().getSound(),
                "",
                1);
        }
    }
    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        PushNotificationDelegate pushNotificationDelegate = PushNotificationDelegate.getInstance();
        // A token refreshed before the delegate exists is only logged, never forwarded later.
        if (pushNotificationDelegate != null) {
            pushNotificationDelegate.onTokenRefresh(token);
        }
    }
}
