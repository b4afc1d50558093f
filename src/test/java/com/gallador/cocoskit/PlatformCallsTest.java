/*
 * Robolectric tests of the static platform calls that native code uses. They cover stored values,
 * the install identifier, preferred languages, the store page, external apps, URLs and email,
 * manifest metadata and versions, connectivity, install referrer forwarding, device data and
 * sharing. Two shadows replace the native callbacks of ConnectivityService and ShareHelper with
 * recorders that append to natives. Referred appends the referrer extra it receives, so each test
 * reads, in order, the calls that would reach native code. Each test starts from a fresh activity
 * built by Game.start, with no started activities pending and natives empty.
 */
package com.gallador.cocoskit;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.*;
import android.os.*;

import com.gallador.bubblegenius.Game;
import com.gallador.cocoskit.services.connectivity.ConnectivityService;
import com.gallador.cocoskit.util.DeviceUtils;
import com.gallador.cocoskit.util.ShareHelper;
import com.gallador.ogk.InstallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformCallsTest.ShadowConnectivityService.class, PlatformCallsTest.ShadowShareHelper.class})
public class PlatformCallsTest {
    // The list holds mixed types: Integer status values from connectivity, and Strings from
    // sharing and the referrer. List.of equality checks both the contents and their order.
    static final List<Object> natives = new ArrayList<>();

    @Implements(ConnectivityService.class)
    public static class ShadowConnectivityService extends ShadowBroadcastReceiver {
        /**
         * Records the status value handed to native code and returns 0 in place of a native
         * result.
         */
        @Implementation protected int onNetworkStatusChanged(int value) { natives.add(value); return 0; }
    }

    @Implements(ShareHelper.class)
    public static class ShadowShareHelper {
        @Implementation protected static void onShareLaunched() { natives.add("launched"); }
        @Implementation protected static void onShareFailed(String reason) { natives.add(reason); }
    }

    public static class Referred extends BroadcastReceiver {
        /**
         * Tests register this receiver by class name in the manifest metadata. It records the
         * referrer extra each time it is called.
         */
        @Override public void onReceive(Context context, Intent intent) { natives.add(intent.getStringExtra("referrer")); }
    }

    private Activity activity;

    @Before
    public void startGame() {
        activity = Game.start();
        // Clears anything the launch itself started, so getNextStartedActivity sees only the call
        // under test.
        shadowOf(activity).clearNextStartedActivities();
        natives.clear();
    }

    @Test
    public void storedValuesAndInstallIdentifierOutliveTheActivity() {
        PlatformAndroid.storeValue("level", "12");
        String id = PlatformAndroid.getInstallIdentifier();
        // Repeated calls return the same identifier, so it is created once and then kept.
        assertEquals(id, PlatformAndroid.getInstallIdentifier());
        // A second activity is created. The stored value and the identifier still read the same
        // through it, while a key that was never stored gives null.
        Game.start();
        assertEquals("12", PlatformAndroid.getValue("level"));
        assertNull(PlatformAndroid.getValue("never stored"));
        assertEquals(id, PlatformAndroid.getInstallIdentifier());
    }

    @Test
    public void preferredLanguagesFollowTheDeviceLocales() {
        // The process default is saved here so the device's list can be restored at the end.
        LocaleList device = LocaleList.getDefault();
        LocaleList.setDefault(new LocaleList(Locale.FRANCE, Locale.UK));
        // Each list yields one array of integers. Two locales give two entries, es-US alone gives
        // two, and TAIWAN alone gives one, so the number of entries does not follow the number of
        // locales.
        assertArrayEquals(new int[] {1, 0}, PlatformAndroid.getDevicePreferredLanguageList());
        LocaleList.setDefault(new LocaleList(new Locale("es", "US")));
        assertArrayEquals(new int[] {6, 5}, PlatformAndroid.getDevicePreferredLanguageList());
        LocaleList.setDefault(new LocaleList(Locale.TAIWAN));
        assertArrayEquals(new int[] {11}, PlatformAndroid.getDevicePreferredLanguageList());
        LocaleList.setDefault(device);
    }

    @Test
    public void reviewPageIsThePlayStorePageAndTheReviewIsKeptForTheNextStart() {
        String page = "market://details?id=" + activity.getPackageName();
        assertEquals(page, PlatformAndroid.getReviewPageURI());
        assertFalse(PlatformAndroid.hasReviewedApp());
        assertTrue(PlatformAndroid.openReviewPage());
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        Game.start();
        // After a new activity starts, hasReviewedApp still returns true, so opening the page was
        // recorded beyond the first activity.
        assertTrue(PlatformAndroid.hasReviewedApp());
        assertEquals(page, PlatformAndroid.getReviewPageURI());
    }

    @Test
    public void externalAppsUrlsAndEmail() {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives another package a MAIN/LAUNCHER activity in the shadow package manager.
        // isExternalAppInstalled finds it but not the missing package.
        install(other, launcher);
        assertTrue(PlatformAndroid.isExternalAppInstalled("com.example.other"));
        assertFalse(PlatformAndroid.isExternalAppInstalled("com.example.missing"));
        // Launching the missing package starts nothing. Only one activity is pending afterward,
        // and it belongs to the installed package.
        PlatformAndroid.launchExternalApp("com.example.missing");
        PlatformAndroid.launchExternalApp("com.example.other");
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PlatformAndroid.sendUserEmail("help@example.com", "Subject", "Body");
        // The started intent carries the mailto intent under EXTRA_INTENT. Recipient, subject and
        // body are all read from that inner intent.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@example.com", email.getDataString());
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, startActivity throws when nothing resolves the intent. openUrl
        // returning false shows that this case is handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(PlatformAndroid.openUrl("nothing://handles/this"));
    }

    // Registers the component together with its filter, so intent resolution and launcher queries
    // can find it.
    private void install(ComponentName component, IntentFilter filter) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void bundleKeyValueAndVersionsComeFromTheManifest() throws Exception {
        // The metadata is put on this activity's ActivityInfo, and Game.start then builds a new
        // activity. getBundleKeyValue reads the value through that new activity.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        info.metaData = new Bundle();
        info.metaData.putString("store", "google");
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        Game.start();
        assertEquals("google", PlatformAndroid.getBundleKeyValue("store"));
        assertEquals("1.56.1", PlatformAndroid.getAppVersionString());
        assertEquals("1596617934", PlatformAndroid.getInternalAppVersionString());
    }

    @Test
    public void connectionStatusAndItsChanges() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The expected status is 1 with no active network, 3 for Wi-Fi and 2 for mobile.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, ConnectivityService.updateConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals(3, ConnectivityService.updateConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        assertEquals(2, ConnectivityService.updateConnectionStatus());
        // The broadcast reaches ConnectivityService only after the loopers run. natives then holds
        // a single value: 2, the mobile status still set.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Game.idle();
        assertEquals(List.of(2), natives);
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void installReferrerReachesEachNamedReceiverUntilTheFirstMissingNumber() throws Exception {
        // Receiver keys are the base key followed by a number. Numbers 2, 3, 4 and 6 are set, and
        // 3 names a class that does not exist. Walking the numbers, Referred records at 2 and 4,
        // and the unknown class at 3 does not stop the walk. 6 is never reached because 5 is
        // missing, which leaves two entries.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String key = "com.gallador.ogk.InstallReceiver.Receiver";
        metaData.putString(key + 2, Referred.class.getName());
        metaData.putString(key + 3, "com.example.NoSuchReceiver");
        metaData.putString(key + 4, Referred.class.getName());
        metaData.putString(key + 6, Referred.class.getName());
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        // Robolectric does not register the manifest's receivers: deliver as the system does.
        for (ResolveInfo receiver : activity.getPackageManager().queryBroadcastReceivers(referrer, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(activity, referrer);
        }
        assertEquals(List.of("utm_source=test", "utm_source=test"), natives);
    }

    @Test
    public void installReferrerIsForwardedWhenTheDeviceLocaleWritesOtherDigits() {
        Locale device = Locale.getDefault();
        // Under this default locale, numbers formatted by locale use other digits. The assert
        // shows that Receiver2 is still found and called.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.metaData.putString("com.gallador.ogk.InstallReceiver.Receiver2", Referred.class.getName());
            // InstallReceiver is called directly here, without a broadcast.
            new InstallReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        } finally {
            Locale.setDefault(device);
        }
        assertEquals(List.of("utm_source=test"), natives);
    }

    @Test
    public void deviceIdSleepAndMemoryInWholeMegabytes() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Rocket 7");
        // getDeviceId joins manufacturer and model with a comma.
        assertEquals("Acme,Rocket 7", DeviceUtils.getDeviceId());

        // The window flag changes only after the loopers run. false sets FLAG_KEEP_SCREEN_ON and
        // true clears it.
        DeviceUtils.allowSleep(false);
        Game.idle();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        DeviceUtils.allowSleep(true);
        Game.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 × 1024 × 1024 × 1024 + 12345 bytes gives 3072: the total is reduced to whole megabytes
        // and the leftover bytes are dropped.
        memory.totalMem = 3L * 1024 * 1024 * 1024 + 12345;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, DeviceUtils.getTotalSystemMemory());
        // Potential memory is the runtime's maximum heap in megabytes. Current usage must be
        // positive and no greater than that.
        assertEquals(Runtime.getRuntime().maxMemory() >> 20, DeviceUtils.getPotentialMemory());
        int used = DeviceUtils.getCurrentMemoryUsage();
        assertTrue(used > 0 && used <= DeviceUtils.getPotentialMemory());
    }

    // Returns the intent held under EXTRA_INTENT of the next started activity.
    private Intent shared() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextAndShareAPng() throws Exception {
        // With no image path, the share is plain text and the launched callback is recorded once.
        ShareHelper.share("Beat my score", null);
        assertEquals("text/plain", shared().getType());
        assertEquals(List.of("launched"), natives);

        // A 4 by 3 PNG is written to the app's files. The shared stream points to a copy at
        // another path, and that copy still decodes with width 4.
        File shot = new File(activity.getFilesDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareHelper.share("Look", shot.getPath());
        Intent sent = shared();
        assertEquals("image/png", sent.getType());
        Uri copy = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotEquals(shot.getPath(), copy.getPath());
        assertEquals(4, BitmapFactory.decodeFile(copy.getPath()).getWidth());
    }

    @Test
    public void shareAnImageThatIsMissingStillSharesTheMessage() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file decodes to null
        // The image cannot be decoded, so the share falls back to text carrying the message. It
        // still reports launched rather than a failure.
        ShareHelper.share("Look", new File(activity.getFilesDir(), "missing.png").getPath());
        assertEquals("Look", shared().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of("launched"), natives);
    }

    @Test
    public void shareOnChannelTargetsTheChannelsApp() {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.Compose");
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.Share");
        // All three apps accept text/plain sends. Each channel reaches its own app, not the first
        // match.
        for (ComponentName app : new ComponentName[] {new ComponentName("com.example.mail", "com.example.Send"), twitter, facebook}) {
            install(app, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        }
        ShareHelper.shareOnChannel("Hi", null, "TWITTER");
        assertEquals(twitter, shadowOf(activity).getNextStartedActivity().getComponent());
        ShareHelper.shareOnChannel("Hi", null, "FACEBOOK");
        assertEquals(facebook, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(List.of("launched", "launched"), natives);
    }

    @Test
    public void shareOnAMissingOrUnknownChannel() {
        // Nothing is installed in this test. The first channel fails with the recorded reason and
        // shows one toast. The unknown channel adds no callback and no toast, and starts nothing.
        // The loopers run first so that the toast and callback are recorded before the checks.
        ShareHelper.shareOnChannel("Hi", null, "TWITTER");
        ShareHelper.shareOnChannel("Hi", null, "MYSPACE");
        Game.idle();
        assertEquals(List.of("Share channel: TWITTER not available"), natives);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Twitter application not found on device.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
