/*
 * Tests LocalNotification scheduling through Robolectric's alarm and notification shadows.
 * createLocalNotification sets an RTC alarm whose interval follows the repeat code. fire() plays
 * that alarm by running LocalNotificationPosterService with the intent it started, which posts the
 * notification. The notification's tap intent is then replayed into the game, where
 * ShadowLocalNotification records the metadata that would reach native code. start() gives each
 * test a started game, both system services and an empty record.
 */
package com.gallador.cocoskit.localnotification;

import android.app.*;
import android.content.Context;
import android.content.Intent;

import com.gallador.bubblegenius.BubblesActivity;
import com.gallador.bubblegenius.Game;
import com.gallador.cocoskit.R;
import com.gallador.ogk.NotificationPermissionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationTest.ShadowLocalNotification.class)
public class LocalNotificationTest {
    @Implements(LocalNotification.class)
    public static class ShadowLocalNotification {
        /**
         * Static and shared by all tests, which is why start() clears it.
         */
        static final List<String> received = new ArrayList<>();
        @Implementation protected static void didReceiveLocalNotification(String metadata) { received.add(metadata); }
    }

    /**
     * One day in milliseconds, the interval for repeat code 1; codes 2 and 3 give 7 and 30 days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = Game.start();
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLocalNotification.received.clear();
    }

    /** The alarm fires: its intent runs the poster service. */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        // In the shadow, firing only starts a service intent, so the service is built and run by
        // hand to post the notification.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(LocalNotificationPosterService.class, started).create().startCommand(0, 1);
        Game.idle();
    }

    @Test
    public void alarmPostsTheNotificationAndItsTapHandsTheMetadataToNative() {
        // The notification id is -1 and the trigger time is in seconds: 2,000,000,000 s becomes
        // 2,000,000,000,000 ms. Repeat code 1 means daily, and "level=7" is the metadata.
        LocalNotification.createLocalNotification(-1, 2_000_000_000, 1, "Your lives are full", "", "level=7");
        ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(2_000_000_000_000L, alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);

        fire(alarm);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The title is the app's label, not any argument given.
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()), shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BubblesActivity.class.getName(), tap.getComponent().getClassName());
        // Restarting the game with the tap intent is what delivers the metadata to the shadowed
        // callback.
        Game.start(tap);
        assertEquals(List.of("level=7"), ShadowLocalNotification.received);
    }

    @Test
    public void postingAgainUnderTheSameIdCarriesTheNewMetadata() {
        for (String metadata : new String[] {"level=7", "level=8"}) {
            // Same id 5 both times; the second notification's intent must hold level=8, not the
            // earlier level=7.
            LocalNotification.createLocalNotification(5, 2_000_000_000, 0, "Lives " + metadata, "", metadata);
            fire(shadowOf(alarms).getScheduledAlarms().get(0));
            Intent tap = shadowOf(shadowOf(notifications).getNotification(5).contentIntent).getSavedIntent();
            assertEquals(metadata, tap.getStringExtra("NotificationMetadata"));
            // Cancelled on each pass so that get(0) on the next pass is the new alarm.
            LocalNotification.cancelAllLocalNotifications();
        }
    }

    @Test
    public void cancelAllCancelsOneOrSeveralAlarmsAndClearsShownNotifications() {
        LocalNotification.createLocalNotification(-1, 2_000_000_000, 0, "One", "", "");
        LocalNotification.cancelAllLocalNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        LocalNotification.createLocalNotification(-1, 2_000_000_000, 0, "Once", "", "");
        LocalNotification.createLocalNotification(-1, 2_000_000_000, 2, "Weekly", "", "");
        LocalNotification.createLocalNotification(-1, 2_000_000_000, 3, "Monthly", "", "");
        Set<Long> intervals = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) intervals.add(alarm.interval);
        // Repeat codes 0, 2 and 3 give intervals of 0, 7 days and 30 days.
        assertEquals(Set.of(0L, 7 * DAY, 30 * DAY), intervals);
        fire(shadowOf(alarms).getScheduledAlarms().get(0));
        assertEquals(1, shadowOf(notifications).size());

        LocalNotification.cancelAllLocalNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void permissionIsFalseOnceTheUserTurnsNotificationsOff() {
        // The result follows the notification manager's enabled flag.
        assertTrue(NotificationPermissionHelper.hasPermissionForNotifications());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(NotificationPermissionHelper.hasPermissionForNotifications());
    }
}
