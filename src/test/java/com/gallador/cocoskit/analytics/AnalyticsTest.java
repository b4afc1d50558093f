/*
 * Drives AmplitudeService and MixPanelService and then inspects what the SDKs stored or sent. Each
 * test starts the game, initializes one service and calls it. Helpers then reach the persisted
 * state: Amplitude's client field leads to its SQLite tables (events, identifys, store), and
 * Mixpanel's per-token preferences, its "mixpanel" database or the mock server's recorded requests
 * hold the rest. Upload bodies are decoded back into JSON event arrays. Rows and uploads are
 * filtered so that only this test's token and its newest entries are compared.
 */
package com.gallador.cocoskit.analytics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Base64;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.gallador.bubblegenius.Game;
import com.mixpanel.android.mpmetrics.MPConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;

/**
 * Amplitude and Mixpanel are the real SDKs: what they are handed is read where they keep it (Amplitude's
 * database and client, Mixpanel's preferences and database); Mixpanel uploads to a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * JUnit rule that starts a fresh loopback server for each test and shuts it down afterwards;
     * only the upload tests point Mixpanel at it.
     */
    @Rule public final MockWebServer server = new MockWebServer();

    @Before // On a device the SDK's crash handler hands on to the platform's; with none it would end this JVM.
    public void crashHandlerHandsOn() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /**
     * Mixpanel names its preferences file after this token and stores it in each event, so the
     * helpers below filter on it.
     */
    static final String TOKEN = "mixpanel-token";
    Activity activity;

    /**
     * The game is started before Amplitude is initialized; every Amplitude test except the
     * sample-group one begins here.
     */
    void amplitudeStarted() {
        activity = Game.start();
        AmplitudeService.init("amplitude-key");
    }

    /** Amplitude's database once its thread is idle: the client keeps the one of its first init. */
    static SQLiteDatabase amplitudeDb() throws Exception {
        Game.idle();
        // dbHelper is a private field of AmplitudeClient, so it is read by reflection to reach the
        // database the SDK writes.
        Field helper = AmplitudeClient.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        return ((SQLiteOpenHelper) helper.get(Amplitude.getInstance())).getReadableDatabase();
    }

    /** Rows of an Amplitude table, newest first. */
    static List<JSONObject> amplitudeRows(String table) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // The table name is concatenated because SQL parameters cannot stand for identifiers;
        // callers pass only fixed names. ORDER BY id DESC puts the latest row at index 0.
        try (Cursor c = amplitudeDb().rawQuery("SELECT event FROM " + table + " ORDER BY id DESC", null)) {
            while (c.moveToNext()) rows.add(new JSONObject(c.getString(0)));
        }
        return rows;
    }

    static JSONObject lastUserProperties() throws Exception {
        // The newest identify row holds the latest user-property operation, such as $set, $unset
        // or $clearAll.
        return amplitudeRows("identifys").get(0).getJSONObject("user_properties");
    }

    static String userId() {
        // Idled first, as amplitudeDb is, so the read follows the preceding calls.
        Game.idle();
        return Amplitude.getInstance().getUserId();
    }

    @Test
    public void amplitudeInitGivesTheDeviceIdItStoresAsDistinctId() throws Exception {
        amplitudeStarted();
        // The device id is read from the SDK's key-value store table and must equal what the
        // wrapper reports as distinct id.
        try (Cursor c = amplitudeDb().rawQuery("SELECT value FROM store WHERE key = 'device_id'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getString(0), AmplitudeService.getDistinctId());
        }
    }

    @Test
    public void amplitudeTrackLogsTheEventWithItsPropertiesOrEmptyOnes() throws Exception {
        amplitudeStarted();
        // Valid JSON, null and malformed JSON in turn; the assertions below show the last two are
        // still logged, with empty event_properties.
        AmplitudeService.track("level_up", "{\"level\":3}");
        AmplitudeService.track("no_props", null);
        AmplitudeService.track("bad_props", "{level");
        List<JSONObject> events = amplitudeRows("events");
        // Rows come newest first, so index 0 is bad_props and index 2 is level_up.
        assertEquals("bad_props", events.get(0).getString("event_type"));
        assertEquals(0, events.get(0).getJSONObject("event_properties").length());
        assertEquals("no_props", events.get(1).getString("event_type"));
        assertEquals(0, events.get(1).getJSONObject("event_properties").length());
        assertEquals(3, events.get(2).getJSONObject("event_properties").getInt("level"));
    }

    @Test
    public void amplitudeTrackRevenueLogsRevenueOnlyWithProductPriceAndCurrency() throws Exception {
        amplitudeStarted();
        // The event is logged as revenue_amount: the second argument's properties are kept, and
        // $productId, $quantity 1, $price and $revenueType (from currency_code) are added after
        // them.
        AmplitudeService.trackRevenue("buy", "{\"store\":\"play\"}", "{\"product_id\":\"gems\",\"currency_value\":1.99,\"currency_code\":\"USD\"}");
        List<JSONObject> events = amplitudeRows("events");
        assertEquals("revenue_amount", events.get(0).getString("event_type"));
        JSONObject revenue = events.get(0).getJSONObject("event_properties");
        assertEquals("{\"store\":\"play\",\"$productId\":\"gems\",\"$quantity\":1,\"$price\":1.99,\"$revenueType\":\"USD\"}", revenue.toString());

        // Each call lacks one of product_id, currency_value or currency_code; an unchanged row
        // count shows none of them is logged.
        AmplitudeService.trackRevenue("buy", null, "{\"currency_value\":1.99,\"currency_code\":\"USD\"}");
        AmplitudeService.trackRevenue("buy", null, "{\"product_id\":\"gems\",\"currency_code\":\"USD\"}");
        AmplitudeService.trackRevenue("buy", null, "{\"product_id\":\"gems\",\"currency_value\":1.99}");
        assertEquals(events.size(), amplitudeRows("events").size());
    }

    @Test
    public void amplitudeSuperPropertiesSetUserPropertiesAndTheUserIdFromFbEmail() throws Exception {
        amplitudeStarted();
        // Cleared first so the user id asserted next can only come from fb_email.
        Amplitude.getInstance().setUserId(null);
        Game.idle();
        AmplitudeService.addSuperProperties("{\"fb_email\":\"ann@example.com\",\"tier\":\"gold\"}");
        assertEquals("ann@example.com", userId());
        assertEquals("{\"fb_email\":\"ann@example.com\",\"tier\":\"gold\"}", lastUserProperties().getJSONObject("$set").toString());

        // A new fb_email replaces the user id, while properties without fb_email leave it as it
        // was.
        AmplitudeService.addSuperProperties("{\"fb_email\":\"bob@example.com\"}");
        assertEquals("bob@example.com", userId());
        AmplitudeService.addSuperProperties("{\"tier\":\"silver\"}");
        assertEquals("bob@example.com", userId());
    }

    @Test
    public void amplitudeRemoveSuperPropertiesUnsetsEachKey() throws Exception {
        amplitudeStarted();
        AmplitudeService.removeSuperProperties(new String[]{"tier", "level"});
        // Both keys are unset in one identify, each with the value "-".
        assertEquals("{\"tier\":\"-\",\"level\":\"-\"}", lastUserProperties().getJSONObject("$unset").toString());
    }

    @Test
    public void amplitudeClearSuperPropertiesClearsAllUserProperties() throws Exception {
        amplitudeStarted();
        AmplitudeService.clearSuperProperties();
        assertTrue(lastUserProperties().has("$clearAll"));
    }

    @Test
    public void sampleGroupIsDrawnOnceFromZeroTo99AndKept() {
        activity = Game.start();
        int group = AmplitudeService.getSampleGroup();
        assertTrue(group >= 0 && group < 100);
        assertEquals(group, AmplitudeService.getSampleGroup());
        // -1 is the default, so a missing mpgroup entry fails the comparison, since drawn groups
        // are 0 to 99.
        assertEquals(group, activity.getSharedPreferences("idolwords", Activity.MODE_PRIVATE).getInt("mpgroup", -1));
    }

    void mixpanelStarted() {
        activity = Game.start();
        MixPanelService.init(TOKEN);
    }

    SharedPreferences mixpanelPrefs() {
        // Mixpanel names its preferences file after its API class plus the token.
        return activity.getSharedPreferences("com.mixpanel.android.mpmetrics.MixpanelAPI_" + TOKEN, Activity.MODE_PRIVATE);
    }

    JSONObject superProperties() throws Exception {
        // "{}" as the default makes missing super properties read as an empty object, so a length
        // of 0 also covers that case.
        return new JSONObject(mixpanelPrefs().getString("super_properties", "{}"));
    }

    /** Mixpanel uploading to a loopback server that accepts everything. */
    void mixpanelUploading() {
        mixpanelStarted();
        QueueDispatcher accept = new QueueDispatcher();
        // Fail-fast with nothing queued means every request gets this response with body "1".
        accept.setFailFast(new MockResponse().setBody("1"));
        server.setDispatcher(accept);
        // Sends this token's event uploads to the mock server's /track/ path.
        MPConfig.getInstance(activity).setEventsEndpoint(server.url("/track/").toString());
    }

    /** The first upload of this token's events (Mixpanel also uploads an event of its own). */
    JSONArray uploadedEvents() throws Exception {
        Game.idle();
        // Waits up to 10 seconds per request; takeRequest returns null on timeout, which ends the
        // loop and fails the test.
        for (RecordedRequest r; (r = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            // The body is form-encoded; the "?" prefix lets Uri parse it as a query, and "data"
            // holds Base64 of a UTF-8 JSON array of events.
            String data = Uri.parse("?" + r.getBody().readUtf8()).getQueryParameter("data");
            JSONArray events = new JSONArray(new String(Base64.decode(data, Base64.DEFAULT), "UTF-8"));
            // Uploads for any other token, such as the SDK's own event, are skipped by checking
            // the first event's token property.
            if (TOKEN.equals(events.getJSONObject(0).getJSONObject("properties").getString("token"))) return events;
        }
        throw new AssertionError("nothing uploaded for " + TOKEN);
    }

    @Test
    public void mixpanelInitThenSetDistinctIdIsWhatGetDistinctIdGives() {
        mixpanelStarted();
        // Init alone already yields an id; setDistinctId then replaces it and persists it as
        // events_distinct_id.
        assertNotNull(MixPanelService.getDistinctId());
        MixPanelService.setDistinctId("player-7");
        assertEquals("player-7", MixPanelService.getDistinctId());
        assertEquals("player-7", mixpanelPrefs().getString("events_distinct_id", null));
    }

    @Test
    public void mixpanelTrackQueuesTheEventEvenWithNullOrMalformedProperties() throws Exception {
        mixpanelStarted();
        MixPanelService.track("level_up", "{\"level\":3}");
        MixPanelService.track("no_props", null);
        MixPanelService.track("bad_props", "{level");
        Game.idle();
        List<JSONObject> events = new ArrayList<>();
        // Opens Mixpanel's database read-only and keeps only this token's non-automatic rows, in
        // insertion order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT data FROM events WHERE token = ? AND automatic_data = 0 ORDER BY _id", new String[]{TOKEN})) {
            while (c.moveToNext()) events.add(new JSONObject(c.getString(0)));
        }
        assertEquals(3, events.size());
        assertEquals(3, events.get(0).getJSONObject("properties").getInt("level"));
        assertEquals("no_props", events.get(1).getString("event"));
        assertEquals("bad_props", events.get(2).getString("event"));
        // The malformed properties are dropped, but the event itself stays queued.
        assertFalse(events.get(2).getJSONObject("properties").has("level"));
    }

    @Test
    public void mixpanelSuperPropertiesOnceDoNotOverwrite() throws Exception {
        mixpanelStarted();
        MixPanelService.addSuperProperties("{\"tier\":\"gold\"}");
        assertEquals("gold", superProperties().getString("tier"));
        MixPanelService.addSuperPropertiesOnce("{\"tier\":\"silver\",\"lang\":\"en\"}");
        // The once variant adds lang but keeps the existing tier of gold.
        assertEquals("{\"tier\":\"gold\",\"lang\":\"en\"}", superProperties().toString());
    }

    @Test
    public void mixpanelClearSuperPropertiesEmptiesThem() throws Exception {
        mixpanelStarted();
        MixPanelService.addSuperProperties("{\"tier\":\"gold\"}");
        MixPanelService.clearSuperProperties();
        assertEquals(0, superProperties().length());
    }

    @Test
    public void mixpanelFlushUploadsTheQueuedEvents() throws Exception {
        mixpanelUploading();
        MixPanelService.track("level_up", "{\"level\":3}");
        MixPanelService.flush();
        assertEquals("level_up", uploadedEvents().getJSONObject(0).getString("event"));
    }

    @Test
    public void mixpanelResetUploadsPendingEventsAndClearsSuperProperties() throws Exception {
        mixpanelUploading();
        MixPanelService.addSuperProperties("{\"tier\":\"gold\"}");
        MixPanelService.track("level_up", null);
        MixPanelService.reset();
        // The uploaded event still carries tier, added before it was tracked, while the stored
        // super properties are empty afterwards.
        assertEquals("gold", uploadedEvents().getJSONObject(0).getJSONObject("properties").getString("tier"));
        assertEquals(0, superProperties().length());
    }
}
