/*
 * Robolectric tests of how BubblesActivity launches: the views added on create, the services
 * registered by start, the splash removed after the first frame, and how a deep link or
 * notification metadata in the launch intent reaches native code. Two shadows replace
 * OutplayActivity.reportUrl and LocalNotification.didReceiveLocalNotification with recorders that
 * append to the shared toNative list. Assertions then read, in order, what would have crossed into
 * native code. Before each test, setUp empties that list and registers ContactsProvider under the
 * contacts authority.
 */
package com.gallador.bubblegenius;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.android.providers.contacts.ContactsProvider;
import com.gallador.cocoskit.OutplayActivity;
import com.gallador.cocoskit.localnotification.LocalNotification;
import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.contacts.ContactsService;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.ServicesManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.FirebaseApp;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BubblesActivityTest.ShadowOutplayActivity.class, BubblesActivityTest.ShadowLocalNotification.class})
public class BubblesActivityTest {
    // The list is static, so it outlives a single test and setUp must clear it. Entries are plain
    // strings, so one toString comparison checks a whole sequence and its order.
    static final List<String> toNative = new ArrayList<>();

    @Implements(OutplayActivity.class)
    public static class ShadowOutplayActivity extends ShadowActivity {
        @Implementation
        public void reportUrl(String url) {
            // The current thread's name is recorded so that a test can tell whether the report ran
            // on the engine's GL thread rather than on the main thread.
            toNative.add("reportUrl " + url + " on " + Thread.currentThread().getName());
        }
    }

    @Implements(LocalNotification.class)
    public static class ShadowLocalNotification {
        @Implementation
        public static void didReceiveLocalNotification(String metadata) {
            toNative.add("didReceiveLocalNotification " + metadata);
        }
    }

    @Before
    public void setUp() {
        toNative.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void startRegistersAndStartsEachServiceAndShowsTheSplashUntilTheFirstFrame() {
        // Only create has run at this point; start, resume and visible come later. The child count
        // therefore shows only what onCreate added.
        ActivityController<BubblesActivity> controller = Robolectric.buildActivity(BubblesActivity.class).create();
        BubblesActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // engine view, banner layout, splash
        assertEquals(3, content.getChildCount());
        // The rest of the lifecycle runs here, and the service lookups below depend on it having
        // run.
        controller.start().resume().visible();

        // ServicesManager is a process-wide singleton, so getService sees whatever the activity
        // registered while it started.
        ServicesManager services = ServicesManager.getInstance();
        assertNotNull(services.getService(FacebookService.class));
        assertNotNull(services.getService(S3InterfaceService.class));
        assertNotNull(services.getService(GoogleAnalyticsService.class));
        assertNotNull(services.getService(ContactsService.class));
        assertNotNull(services.getService(GooglePlayBillingService.class));
        assertNotNull(services.getService(GooglePlayGamesService.class));
        // The analytics tracker and Firebase setup are checked through those libraries' own
        // singletons, not through the services.
        assertFalse(GoogleAnalytics.getInstance(activity).getTrackers().isEmpty());
        assertFalse(FirebaseApp.getApps().isEmpty());

        // After the loopers run, the splash is gone: two children remain, with the engine view at
        // index 0.
        Game.idle();
        assertEquals(2, content.getChildCount());
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        // getThemeResId is not public, so it is called reflectively. The activity now reports
        // AppThemeRunning.
        assertEquals(R.style.AppThemeRunning, (int) ReflectionHelpers.<Integer>callInstanceMethod(activity, "getThemeResId"));
        // Started by onStart and connected once the main looper ran.
        assertTrue(GooglePlayGamesService.isConnected());
        assertTrue(GooglePlayBillingService.canMakePurchases());
    }

    @Test
    public void launchesWithADeepLinkOrANotificationAreReportedToNative() {
        // Game.start(Intent) builds a new activity with this intent as its launch intent.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("bubbles://level/12"));
        Game.start(deepLink);
        Game.idle();
        // Reported once, on the GL thread.
        assertEquals("[reportUrl bubbles://level/12 on GLThread]", toNative.toString());

        // The list is cleared so that the second launch is checked on its own.
        toNative.clear();
        // This intent has no data URI, only the NotificationMetadata extra. The metadata string
        // reaches native code unchanged, and no reportUrl entry is recorded.
        Intent fromNotification = new Intent().putExtra("NotificationMetadata", "{\"gift\":3}");
        Game.start(fromNotification);
        Game.idle();
        assertEquals("[didReceiveLocalNotification {\"gift\":3}]", toNative.toString());
    }
}
