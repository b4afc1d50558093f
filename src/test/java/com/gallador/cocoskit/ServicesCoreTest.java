/*
 * Checks under Robolectric that a Service added to ServicesManager gets the game activity's
 * callbacks in order and can be found by its class. It also checks that ThreadHelper runs GL work
 * on a thread named GLThread and UI work on the main looper's thread. RecordingService logs each
 * callback as a label, so one assertion compares the whole sequence.
 */
package com.gallador.cocoskit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gallador.bubblegenius.BubblesActivity;
import com.gallador.bubblegenius.Game;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ServicesCoreTest {
    /**
     * Each override appends a label to calls, so the list keeps the order in which callbacks
     * arrived; onActivityResult also records its two codes, e.g. "result 7 1".
     */
    static class RecordingService extends Service {
        final List<String> calls = new ArrayList<>();

        @Override public void init() { calls.add("init"); }
        @Override public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onSaveInstanceState(Bundle outState) { calls.add("save"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
    }

    @Test
    public void activityLifecycleReachesEachRegisteredServiceAndGetServiceFindsItByClass() {
        RecordingService service = new RecordingService();
        // The expected list begins with init and create, so the service is added before
        // Game.setup() builds the activity.
        ServicesManager.getInstance().addService(service);

        ActivityController<BubblesActivity> controller = Game.setup();
        // Called directly on the activity between resume and save, which is where "result 7 1"
        // sits in the expected list.
        controller.get().onActivityResult(7, 1, null);
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();

        assertEquals(Arrays.asList("init", "create", "start", "resume", "result 7 1", "save", "pause", "stop", "destroy"), service.calls);
        assertSame(service, ServicesManager.getInstance().getService(RecordingService.class));
    }

    @Test
    public void threadHelperRunsGlWorkOnTheEngineThreadAndUiWorkOnTheUiThread() {
        Game.start();
        // Array slots let the lambdas record the running thread, since a local captured by a
        // lambda must be effectively final.
        final Thread[] ran = new Thread[2];
        ThreadHelper.callOnGLThread(() -> ran[0] = Thread.currentThread());
        ThreadHelper.callOnUIThread(() -> ran[1] = Thread.currentThread());
        Game.idle();

        assertEquals("GLThread", ran[0].getName());
        assertNotEquals(Looper.getMainLooper().getThread(), ran[0]);
        assertSame(Looper.getMainLooper().getThread(), ran[1]);
    }
}
