/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage), which needs
 * Google Play services and the Firebase Gradle plugin: a message made from the extras it arrived
 * with. It carries a notification payload when any of the extras "gcm.notification.title",
 * "gcm.notification.body" or "gcm.notification.sound" is present; otherwise it is data-only and
 * getNotification returns null.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";
    private static final String KEY_SOUND = "gcm.notification.sound";

    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Bundle extras = (bundle != null) ? new Bundle(bundle) : new Bundle();
        if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY)
                || extras.containsKey(KEY_SOUND)) {
            notification = new Notification(extras.getString(KEY_TITLE),
                    extras.getString(KEY_BODY), extras.getString(KEY_SOUND));
        } else {
            notification = null;
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String sound;

        private Notification(String title, String body, String sound) {
            this.title = title;
            this.body = body;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSound() {
            return sound;
        }
    }
}
