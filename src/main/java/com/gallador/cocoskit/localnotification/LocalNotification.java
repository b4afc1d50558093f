/*
 * Schedules local notifications through AlarmManager and cancels them again.
 * createLocalNotification builds an intent for LocalNotificationPosterService, which posts the
 * notification when the alarm fires, and records the request code and message in the
 * LocalNotifications preferences. cancelAllLocalNotifications rebuilds matching pending intents
 * from that record, cancels the alarms and wipes the record. When the app is opened from a
 * notification, onAppLaunchedWithNotificationIntent hands the metadata to native code.
 */
package com.gallador.cocoskit.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallador.ogk.ActivityLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
    private static final String LOG_TAG = "NOTIFICATIONS_JAVA";

    static public boolean supportsLocalNotifications()
    {
        return true;
    }

    static public void createLocalNotification(int _persistedNotificationId, int timerDelay, int periodType, String text, String soundFile, String metadata)
    {
        Context appContext = ActivityLocator.getActivity().getApplicationContext();
        // The request code combines the text hash with the delay. Scheduling the same text for the
        // same time yields the same code, and with FLAG_UPDATE_CURRENT that replaces the earlier
        // pending intent and its alarm instead of adding one. A caller id of -1 means this code is
        // also used as the notification id.
        int requestCode = text.hashCode() ^ timerDelay;
        int notifId = _persistedNotificationId == -1 ? requestCode : _persistedNotificationId;

        Intent notificationIntent = new Intent(appContext, LocalNotificationPosterService.class);

        notificationIntent.putExtra("Title", ActivityLocator.getActivityExt().getAppDisplayName());
        notificationIntent.putExtra("Message", text);
        notificationIntent.putExtra("SoundFile", soundFile);
        notificationIntent.putExtra("ID", notifId);
        notificationIntent.putExtra("Metadata", metadata);

        PendingIntent service = PendingIntent.getService(appContext, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Activity activity = ActivityLocator.getActivity();

        SharedPreferences sharedPrefs = ActivityLocator.getActivity().getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The record lets cancelAllLocalNotifications rebuild each pending intent; an unreadable
        // record is started over as empty.
        String intentsArray = sharedPrefs.getString("intentArray", "");

        boolean empty = intentsArray.isEmpty();
        JSONObject jsonObject = empty ? new JSONObject() : null;
        if (!empty) {
            try {
                jsonObject = new JSONObject(intentsArray);
            } catch (JSONException e) {
                jsonObject = new JSONObject();
                e.printStackTrace();
            }
        }

        JSONObject store = new JSONObject();
        try {
            store.put("requestCode", requestCode);
            store.put("message", text);
            // accumulate stores the first record as a single object and turns the key into an
            // array from the second record on, which is why the cancel path accepts both shapes.
            jsonObject.accumulate("intentArray", store);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing the whole preferences file before writing back the one key leaves only the
        // intent record in it.
        editor.clear();
        editor.putString("intentArray", jsonObject.toString());
        editor.commit();

        // Unknown period types leave the delay at 0, which gives a one-shot alarm. The monthly
        // value, 2,592,000,000 ms, exceeds the int maximum of 2,147,483,647 and so needs long
        // literals; the weekly 604,800,000 still fits in an int.
        long repeatDelay = 0;
        switch (periodType)
        {
            case 0:
                repeatDelay = 0;
                break;
            case 1:
                repeatDelay = 24 * 60 * 60 * 1000;// daily in milli seconds
                break;
            case 2:
                repeatDelay = 7 * 24 * 60 * 60 * 1000;// once a week in milli seconds
                break;
            case 3:
                repeatDelay = 30L * 24L * 60L * 60L * 1000L;// once a month in milli seconds
                break;
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // timerDelay is used as an absolute RTC trigger time in seconds since the epoch and is
        // scaled to milliseconds; RTC alarms do not wake the device.
        if (repeatDelay > 0)
        {
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                        timerDelay * 1000L,
                        repeatDelay,
                        service);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC,
                    timerDelay * 1000L,
                    service);
        }
    }
    static public void cancelAllLocalNotifications()
    {
        Activity activity = ActivityLocator.getActivity();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager mAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager.cancelAll();

        String intentArrayString = "";
        SharedPreferences sharedPrefs = activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        intentArrayString = sharedPrefs.getString("intentArray", "");
        if(intentArrayString.isEmpty())
            return;

        JSONObject jsonObj = null;
        try
        {
            jsonObj = new JSONObject(intentArrayString);
        } catch (JSONException e)
        {
            jsonObj = new JSONObject();
            e.printStackTrace();
        }
        JSONArray jsonArray = jsonObj.optJSONArray("intentArray");
        // A single recorded alarm is stored as a plain object rather than an array.
        if(jsonArray == null && jsonObj.optJSONObject("intentArray") != null)
            jsonArray = new JSONArray().put(jsonObj.optJSONObject("intentArray"));
        if(jsonArray == null)
            return;
        // AlarmManager matches pending intents by request code and target component, not by
        // extras, so rebuilding each intent with the stored request code is enough to cancel its
        // alarm.
        for(int i= 0; i < jsonArray.length(); i++)
        {
            int requestCode = jsonArray.optJSONObject(i).optInt("requestCode");
            String message = jsonArray.optJSONObject(i).optString("message");

            Intent notificationIntent = new Intent(ActivityLocator.getAppContext(), LocalNotificationPosterService.class);

            notificationIntent.putExtra("Title", ActivityLocator.getActivityExt().getAppDisplayName());
            notificationIntent.putExtra("Message", requestCode);
            notificationIntent.putExtra("ID", message);
            PendingIntent	service = PendingIntent.getService(ActivityLocator.getAppContext(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mAlarmManager.cancel(service);
        }
        // Once the recorded alarms are cancelled, the record is dropped, so a later call finds
        // nothing to cancel.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();
        editor.commit();

    }

    /**
     * Expects the launch intent to carry extras; the metadata string, null if absent, goes
     * straight to native code.
     */
    public static void onAppLaunchedWithNotificationIntent(Intent intent)
    {
        Log.d(LOG_TAG, "onAppLaunchedWithNotificationIntent");
        String metadata = intent.getExtras().getString("NotificationMetadata");
        didReceiveLocalNotification(metadata);
    }

    public static native void   didReceiveLocalNotification(String metadata);
}
