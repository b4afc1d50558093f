/*
 * Reports whether the app may show notifications, and treats an unregistered activity as
 * permission granted.
 */
package com.gallador.ogk;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermissionHelper {
    public static boolean hasPermissionForNotifications() {
        Context context = ActivityLocator.getAppContext();
        if (context == null) {
            return true;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
