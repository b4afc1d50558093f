/*
 * Checks that push tokens and notification messages reach the native side through
 * PushNotificationDelegate, whose native callbacks a Robolectric shadow records as strings
 * prefixed with the delegate's handle. Firebase instances are cleared before each test, so every
 * start initialises Firebase again. A token reaches the native side only after
 * registerForPlatformNotifications, and a later refresh arrives through the receiver's onNewToken.
 * For messages, only one that carries a notification produces a native call.
 */
package com.gallador.cocoskit.services.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.gallador.bubblegenius.Game;
import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationReceiverFCMTest.ShadowNative.class)
public class PushNotificationReceiverFCMTest {
    @Implements(PushNotificationDelegate.class)
    public static class ShadowNative {
        /**
         * A plain list is enough here, because the tests read it only after the calls on the same
         * thread have returned.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void didReceivePlatformToken(long cpp, String token) { calls.add(cpp + " token " + token); }

        @Implementation
        protected void didReceiveNotification(long cpp, String title, String body, String sound, String data, int badge) {
            calls.add(cpp + " " + title + "/" + body + "/" + sound + "/" + data + "/" + badge);
        }
    }

    @Before
    public void start() {
        ShadowNative.calls.clear();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void startHandsTheTokenToNativeOnceRegisteredAndARefreshedOneAfter() {
        // The delegate is created before the game starts, and every recorded call carries its
        // handle 7.
        PushNotificationDelegate delegate = new PushNotificationDelegate(7);
        Activity activity = Game.start();
        // Idling the main looper runs Firebase's initialisation, after which the app is bound to
        // the activity's application.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getApplication(), FirebaseApp.getInstance().getApplicationContext());
        // Before registration, no token has reached the native side.
        assertEquals(Arrays.asList(), ShadowNative.calls);

        delegate.registerForPlatformNotifications();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // A receiver service built by Robolectric forwards the refreshed token to the delegate,
        // and the refreshed token follows the registered one.
        Robolectric.buildService(PushNotificationReceiverFCM.class).create().get().onNewToken("refreshed");
        assertEquals(Arrays.asList("7 token " + token, "7 token refreshed"), ShadowNative.calls);
    }

    @Test
    public void notificationMessageReachesNativeAndDataOnlyMessageIsDropped() {
        // The test keeps no reference to the delegate, but the receiver's call still reaches it,
        // marked with handle 8.
        new PushNotificationDelegate(8);
        PushNotificationReceiverFCM receiver = Robolectric.buildService(PushNotificationReceiverFCM.class).create().get();
        Bundle notification = new Bundle();
        // The gcm.notification keys make the RemoteMessage carry a notification, while the second
        // bundle holds only data.
        notification.putString("gcm.notification.title", "Title");
        notification.putString("gcm.notification.body", "Body");
        notification.putString("gcm.notification.sound", "ding");
        Bundle data = new Bundle();
        data.putString("level", "5");

        receiver.onMessageReceived(new RemoteMessage(notification));
        receiver.onMessageReceived(new RemoteMessage(data));
        // Only the notification message produces a call, with empty data and badge 1; the
        // data-only message produces nothing.
        assertEquals(Arrays.asList("8 Title/Body/ding//1"), ShadowNative.calls);
    }
}
