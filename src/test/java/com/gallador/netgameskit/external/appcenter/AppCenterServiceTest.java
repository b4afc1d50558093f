/*
 * Tests AppCenterService with the App Center SDK running, checking what it was handed by reading
 * the SDK's SQLite log store. Before each test, the default uncaught-exception handler is set to
 * print, so the handler the SDK installs has one to pass crashes on to. logs idles, opens the
 * store and parses every log of one type in insertion order. The crash test writes a previous
 * session's crash into the SDK's error folder before init, and shadows getCrashLog so the attached
 * text is known.
 */
package com.gallador.netgameskit.external.appcenter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.gallador.bubblegenius.Game;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.Constants;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ManagedErrorLog;
import com.microsoft.appcenter.crashes.ingestion.models.json.ManagedErrorLogFactory;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;
import com.microsoft.appcenter.ingestion.models.json.DefaultLogSerializer;
import com.microsoft.appcenter.utils.context.UserIdContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** App Center is the real SDK; what it is handed is read from the database of logs it keeps for its server. */
@RunWith(RobolectricTestRunner.class)
public class AppCenterServiceTest {
    /**
     * The app secret passed to init by every test.
     */
    static final String SECRET = "6b1b3a45-1f4e-4c3b-9a55-1a2b3c4d5e6f";

    @Before // On a device the SDK's crash handler hands on to the platform's; with none it would end this JVM.
    public void crashHandlerHandsOn() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /**
     * Fixes the text getCrashLog returns, so the attachment sent with a crash can be compared. It
     * is registered only for the crash test.
     */
    @Implements(AppCenterService.class)
    public static class ShadowCrashLog {
        @Implementation
        protected static String getCrashLog() {
            return "native log of the crash";
        }
    }

    /** The logs App Center keeps, of one type; its files and database stay where it started first. */
    static List<JSONObject> logs(String type) throws Exception {
        Game.idle();
        // The store sits in the databases folder beside the parent of the SDK's files path.
        File db = new File(new File(Constants.FILES_PATH).getParentFile(), "databases/com.microsoft.appcenter.persistence");
        List<JSONObject> logs = new ArrayList<>();
        // Both are opened read-only and closed by try-with-resources. Ordering by oid returns the
        // logs in the order the SDK stored them.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = database.rawQuery("SELECT log FROM logs WHERE type = ? ORDER BY oid", new String[]{type})) {
            while (c.moveToNext()) logs.add(new JSONObject(c.getString(0)));
        }
        return logs;
    }

    @Test
    public void initStartsCrashesAndALastSessionWithoutCrashAnswersSo() {
        Game.start();
        AppCenterService.init(SECRET);

        assertTrue(AppCenter.isConfigured());
        // isEnabled returns a future, and get waits for its value.
        assertTrue(Crashes.isEnabled().get());
        // With no crash stored, the service answers false, and the detail fields are empty strings
        // rather than null.
        assertFalse(AppCenterService.didCrashLastSession());
        AppCenterService.AppCenterServiceCrashInfo details = AppCenterService.getLastSessionCrashDetails();
        assertEquals("", details.crashReason);
        assertEquals("", details.appStartTime);
        assertEquals("", details.crashTime);
    }

    @Test
    public void playerIdAndCustomPropertiesReachAppCenter() throws Exception {
        Game.start();
        AppCenterService.init(SECRET);
        AppCenterService.setPlayerId("player-7");
        AppCenterService.setFloatValue(1.5f, "ratio");
        AppCenterService.setIntValue(3, "level");
        AppCenterService.setBoolValue(true, "vip");
        AppCenterService.setStringValue("gold", "tier");

        // setPlayerId becomes App Center's user id.
        assertEquals("player-7", UserIdContext.getInstance().getUserId());
        Map<String, Object> properties = new HashMap<>();
        // Each customProperties log holds an array of name/value pairs. Merging all of them into
        // one map means a later log overwrites an earlier value for the same name.
        for (JSONObject log : logs("customProperties")) {
            JSONArray set = log.getJSONArray("properties");
            for (int i = 0; i < set.length(); i++) properties.put(set.getJSONObject(i).getString("name"), set.getJSONObject(i).get("value"));
        }
        // The float arrives as a JSON number and is compared as a double.
        assertEquals(1.5, ((Number) properties.get("ratio")).doubleValue(), 0);
        assertEquals(3, ((Number) properties.get("level")).intValue());
        assertEquals(true, properties.get("vip"));
        assertEquals("gold", properties.get("tier"));
    }

    /** Leaves a crash where the uncaught-exception handler of App Center leaves one for the next start. */
    static void crashOfLastSession(Context context) throws Exception {
        // An error log for IllegalStateException "boom", built with the current thread and a
        // timestamp 60 000 ms in the past.
        ManagedErrorLog crash = ErrorLogHelper.createErrorLog(context, Thread.currentThread(),
                new IllegalStateException("boom"), new HashMap<Thread, StackTraceElement[]>(), System.currentTimeMillis() - 60000);
        DefaultLogSerializer serializer = new DefaultLogSerializer();
        // The serializer can write the managed-error type only once its factory is added.
        serializer.addLogFactory(ManagedErrorLog.TYPE, ManagedErrorLogFactory.getInstance());
        File errors = new File(context.getFilesDir(), "error");
        errors.mkdirs();
        // Two files named by the log's id: the .json holds the serialized log, and the .throwable
        // holds the exception text.
        Files.write(new File(errors, crash.getId() + ".json").toPath(), serializer.serializeLog(crash).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(errors, crash.getId() + ".throwable").toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    // App Center starts once a process, and the tests above start it: one more instrumented package gives
    // this test a sandbox of its own, where it starts for the first time.
    @Config(shadows = ShadowCrashLog.class, instrumentedPackages = "com.microsoft.appcenter")
    public void aCrashOfTheLastSessionIsSentWithoutAskingWithTheCrashLogAttached() throws Exception {
        Activity activity = Game.start();
        crashOfLastSession(activity.getApplicationContext());
        AppCenterService.init(SECRET);

        List<JSONObject> attachments = new ArrayList<>();
        // Sending runs on the SDK's threads, so the test polls every 50 ms, up to 100 times (about
        // five seconds), until an attachment is stored.
        for (int i = 0; i < 100 && attachments.isEmpty(); i++) {
            Thread.sleep(50);
            attachments = logs("errorAttachment");
        }
        assertEquals(1, attachments.size());
        JSONObject attachment = attachments.get(0);
        assertEquals("crashLog.txt", attachment.getString("fileName"));
        assertEquals("text/plain", attachment.getString("contentType"));
        // The attachment's data is Base64 of the text the shadowed getCrashLog returns.
        assertEquals("native log of the crash", new String(Base64.decode(attachment.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        JSONObject crash = logs("managedError").get(0);
        // errorId links the attachment to the managed error log, whose exception message is
        // "boom".
        assertEquals(crash.getString("id"), attachment.getString("errorId"));
        assertEquals("boom", crash.getJSONObject("exception").getString("message"));
    }
}
