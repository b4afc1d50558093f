/*
 * Runs when a scheduled alarm fires and posts the notification on the IntentService worker thread,
 * using the extras written by LocalNotification.createLocalNotification.
 */
package com.gallador.cocoskit.localnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gallador.cocoskit.util.NotificationPoster;

public class LocalNotificationPosterService extends IntentService
{

    public LocalNotificationPosterService()
    {
        super("LocalNotificationPosterService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("LocalNotificationPosterService", "onHandleIntent @" + Long.toString((System.currentTimeMillis() / 1000)));

        Bundle extras = intent.getExtras();

        // A missing ID reads as 0, and a missing sound file becomes an empty string before
        // posting.
        int id = extras.getInt("ID");
        String title = extras.getString("Title");
        String text = extras.getString("Message");
        String soundFile = extras.getString("SoundFile");
        if(soundFile == null)
            soundFile = "";
        String metadata = extras.getString("Metadata");

        NotificationPoster.postNotification(getApplicationContext(), id,title,text,soundFile,metadata,0);
    }
}
