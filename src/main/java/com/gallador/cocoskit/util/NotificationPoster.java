/*
 * Posts and cancels status-bar notifications for the app. postNotification takes the small-icon
 * drawable name from manifest meta-data and builds the notification with a content intent that
 * relaunches the app, optionally carrying metadata. It then either plays an asset sound itself or,
 * when that asset cannot be opened, falls back to the system default notification sound. The
 * integer identifier ties the calls together: it is the notify id, the PendingIntent request code
 * and the key that clearNotification cancels.
 */
package com.gallador.cocoskit.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gallador.ogk.ActivityLocator;

import java.io.IOException;

public class NotificationPoster {

    /**
     * Default drawable name, used when the manifest gives no icon name or its meta-data cannot be
     * read.
     */
    private static String iconName = "icon";

    static NotificationManager getNotificationManager() {
        final Context context = ActivityLocator.getAppContext();
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Context getAppContext(){
        return ActivityLocator.getAppContext();
    }

    static String getNotificationIconName(Context appContext){
        String icon = iconName;

        try {
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, flags);
            Bundle bundle = appInfo.metaData;
            // When the application has no meta-data at all, bundle is null and this line throws;
            // the catch below logs it and icon keeps the default.
            icon = bundle.getString("com.outplay.cocoskit.notificationposter.icon");
            if (icon == null){
                icon = iconName;
            }
        }catch(Exception e){
            Log.e("NotificationPoster", "You should define a notification icon name using meta-data key=com.outplay.cocoskit.notificationposter.icon");
        }
        return icon;
    }

    public static void postNotification(Context context, final int identifier, final String title, final String message, final String sound, String metadata, int number) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // ////////////////////////////
        // The icon/name can be set from AndroidManifest.xml as meta-data
        // <meta-data
        // android:name="com.outplay.cocoskit.notificationposter.icon"
        // android:value="register" />

        String iconName = NotificationPoster.getNotificationIconName(context);
        // getIdentifier returns 0 when the package has no drawable with that name.
        int notificationIconID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        // ///////////////////////////

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null)
            .setSmallIcon(notificationIconID)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(createIntentForLaunchingApp(context, identifier, metadata))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setNumber(number);

        // sound must be non-null; an empty name skips custom playback and sets no sound on the
        // builder.
        if (sound.length() > 0) {

            MediaPlayer notificationMP;

            // The asset sound is played directly by MediaPlayer, once, at post time, instead of
            // being attached to the notification; the completion listener releases the player
            // afterwards.
            notificationMP = new MediaPlayer();
            try
            {
            	AssetFileDescriptor afd;
            	
                // openFd needs the asset stored uncompressed; the start offset and length then
                // select the asset's bytes inside the package file's descriptor.
                afd = context.getAssets().openFd(sound);

                long start = afd.getStartOffset();
                long length = afd.getLength();

                notificationMP.setDataSource(afd.getFileDescriptor(), start, length);
                // setDataSource does not need the descriptor kept open after it returns, so it is
                // closed before prepare.
                afd.close();

                notificationMP.prepare();
                notificationMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) { mp.release(); }
                });
                notificationMP.start();
            }
            catch(IOException e)
            {
            	// Only the IOException path releases the player here and attaches the default
            	// notification sound to the builder, so a missing asset still produces a sound.
            	notificationMP.release();
            	e.printStackTrace();
            	Log.d("NotificationPoster", "Could not find sound file at path " + sound);
            	Log.d("NotificationPoster", "Using default system sound");
            	android.net.Uri sNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            	builder.setSound(sNotification);
            }
        }

        Notification notification = builder.build();

        // Posting again with an identifier that is already shown replaces that notification.
        notificationManager.notify(identifier, notification);

    }

    /**
     * The notification identifier is used as the PendingIntent request code, which keeps the
     * intents for different notifications apart. Posting again under the same identifier replaces
     * the extras of its intent.
     */
    static PendingIntent createIntentForLaunchingApp(Context context, int identifier, String metadata){
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
        // The extra is added only for non-empty metadata, so the launched activity sees no
        // NotificationMetadata extra for null or "".
        if (metadata != null && !metadata.isEmpty()) {
            notificationIntent.putExtra("NotificationMetadata", metadata);
        }
        // FLAG_IMMUTABLE stops whoever fires the PendingIntent from filling in extra fields of the
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

    public static void clearNotification(final int identifier) {
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(identifier);
    }

    public static void clearAllNotifications() {
        NotificationManager notificationManager = getNotificationManager();
        // Cancels every notification this app has posted, whatever its identifier.
        notificationManager.cancelAll();
    }
}
