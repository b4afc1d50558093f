/*
 * Tests the Google Play Games bridge under Robolectric, with its native callbacks replaced by a
 * shadow that records them, so each test can drive the static API and read back what native code
 * would have received. Setup builds the game activity with Game.setup, idles, and signs in if the
 * start did not already connect. It then clears the records, so each test sees only its own
 * callbacks. Asynchronous work is settled by Game.idle before each assertion. Connection failures,
 * achievement states, scores and overlay states are controlled through hooks on the
 * GoogleApiClient, Achievements, Leaderboards and Videos classes on the test classpath.
 */
package com.gallador.cocoskit.services.googleplaygames;

import android.app.Activity;
import android.content.Intent;

import com.gallador.bubblegenius.BubblesActivity;
import com.gallador.bubblegenius.Game;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesScreenActivity;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayGamesServiceTest.ShadowNative.class)
public class GooglePlayGamesServiceTest {
    /**
     * Stands in for the native methods of GooglePlayGamesService, logging each call as a string in
     * arrival order. The lists are static, so they keep their contents across tests until
     * startSignedIn clears them.
     */
    @Implements(GooglePlayGamesService.class)
    public static class ShadowNative {
        /**
         * CopyOnWriteArrayList accepts appends from other threads while a test iterates or
         * compares the list, without a ConcurrentModificationException.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static final List<Object[]> boards = new CopyOnWriteArrayList<>();

        @Implementation protected void onConnected() { calls.add("connected"); }
        @Implementation protected void onSignInError(int errorCode, String description) { calls.add("error " + errorCode + " " + description); }
        @Implementation protected static void reportRecordingChange(boolean isRecording) { calls.add("recording " + isRecording); }
        /**
         * Each result is recorded twice: a call entry naming the buffer id, used to check order,
         * and the six arrays in the order the bridge passes them. Tests read those arrays by
         * index: 0 local player, 1 names, 2 player ids, 3 scores, 4 formatted scores, 5 ranks.
         */
        @Implementation protected static void onLeaderboardResult(String bufferId, String localPlayerId, String[] names, String[] playerIds, long[] scores, String[] formattedScores, long[] ranks) {
            calls.add("board " + bufferId);
            boards.add(new Object[] { localPlayerId, names, playerIds, scores, formattedScores, ranks });
        }
    }

    private ActivityController<BubblesActivity> controller;

    /**
     * The shadow of the current activity, used to find screens started for result and to answer
     * them.
     */
    private ShadowActivity activity() {
        return shadowOf(controller.get());
    }

    @Before
    public void startSignedIn() {
        // Game.setup returns the controller, so teardown and the lifecycle test can pause, stop,
        // restart and destroy the same activity.
        controller = Game.setup();
        Game.idle();
        // Signs in only when starting the activity did not connect, so every test begins
        // connected. The onConnected from this sign-in is cleared just below.
        if (!isConnected()) {
            signIn();
            Game.idle();
        }
        ShadowNative.calls.clear();
        ShadowNative.boards.clear();
    }

    @After
    public void stop() {
        // Runs the full pause, stop and destroy path, so the service's lifecycle handling runs and
        // the next setup gets a new activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void signInReachesOnConnectedSignOutSignsOutAndStartConnectsAgain() {
        // Once signed out, getPlayerId gives an empty string rather than the previous id.
        signOut();
        assertFalse(isConnected());
        assertEquals("", getPlayerId());
        signIn();
        Game.idle();
        assertTrue(isConnected());
        // Exactly one onConnected is recorded, because the callback from setup's sign-in was
        // cleared.
        assertEquals(Arrays.asList("connected"), ShadowNative.calls);

        // Stopping the activity disconnects the service. Restart and resume connect again without
        // another signIn call.
        controller.pause().stop();
        assertFalse(isConnected());
        controller.restart().resume();
        Game.idle();
        assertTrue(isConnected());
        assertTrue(getPlayerId().startsWith("g"));
    }

    @Test
    public void failedSignInShowsTheDialogAndReportsTheErrorAndCancelReportsUserCancelled() {
        signOut();
        // With false as the second argument, the forced failure ends in an alert showing the code
        // and an onSignInError that carries code 7 and the failure reason text.
        GoogleApiClient.failNextConnect(7, false);
        signIn();
        Game.idle();
        assertEquals(Arrays.asList("error 7 SignInFailureReason(serviceErrorCode: 7)"), ShadowNative.calls);
        assertEquals("Could not sign in to Google Play Games (error 7).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With true, the failure starts a screen for result instead. Answering it with
        // RESULT_CANCELED reports -1 and User Cancelled as the second recorded call, and leaves
        // the service disconnected.
        GoogleApiClient.failNextConnect(4, true);
        signIn();
        Game.idle();
        Intent resolution = activity().getNextStartedActivityForResult().intent;
        activity().receiveResult(resolution, Activity.RESULT_CANCELED, null);
        Game.idle();
        assertEquals("error -1 User Cancelled", ShadowNative.calls.get(1));
        assertFalse(isConnected());
    }

    @Test
    public void gamesScreensOpenWhenSignedInAndSignInWhenNotAndResult10001DropsTheConnection() {
        // While signed in, showAchievements starts GamesScreenActivity for result. Returning
        // result code 10001 from it drops the connection.
        showAchievements();
        ShadowActivity.IntentForResult screen = activity().getNextStartedActivityForResult();
        assertEquals(GamesScreenActivity.class.getName(), screen.intent.getComponent().getClassName());
        activity().receiveResult(screen.intent, 10001, null);
        assertFalse(isConnected());

        // While signed out, showLeaderboards signs in instead of opening a screen, so only
        // onConnected is recorded. The second call, now connected, opens the screen titled
        // Leaderboards.
        showLeaderboards();
        Game.idle();
        assertTrue(isConnected());
        assertEquals(Arrays.asList("connected"), ShadowNative.calls);
        showLeaderboards();
        assertEquals("Leaderboards", activity().getNextStartedActivityForResult().intent.getStringExtra(GamesScreenActivity.EXTRA_TITLE));
    }

    @Test
    public void achievementsReachTheService() {
        // Increments of 0 and -2 leave steps at 3, and setAchievementIncrement sets total to 5
        // directly.
        Achievements.clearStates();
        unlockAchievement("first");
        incrementAchievement("steps", 3);
        incrementAchievement("steps", 0);
        incrementAchievement("steps", -2);
        setAchievementIncrement("total", 5);
        Game.idle();
        assertTrue(Achievements.isUnlocked("first"));
        assertEquals(3, Achievements.getCurrentSteps("steps"));
        assertEquals(5, Achievements.getCurrentSteps("total"));
    }

    @Test
    public void signedOutNothingReachesTheServiceAndNothingCallsBack() {
        // While signed out, every achievement, score and leaderboard call is dropped. No state
        // changes, no callback is recorded, and video recording reports unsupported.
        Achievements.clearStates();
        Leaderboards.clearScores();
        signOut();
        unlockAchievement("first");
        incrementAchievement("steps", 3);
        setAchievementIncrement("total", 5);
        updateLeaderboardScore("board", 100);
        getTopLeaderboardScores("board", "top", 2, true, 10);
        getCenteredLeaderboardScores("board", "mid", 2, true, 10);
        getMoreScoresForBufferId("top", 10, 0);
        Game.idle();
        assertFalse(isVideoRecordingSupported());
        assertEquals(Arrays.asList(), ShadowNative.calls);
        assertFalse(Achievements.isUnlocked("first"));
        assertEquals(0, Achievements.getCurrentSteps("steps") + Achievements.getCurrentSteps("total"));

        // After signing in, a request for top scores on the board emptied above still calls back,
        // with empty arrays.
        signIn();
        Game.idle();
        getTopLeaderboardScores("board", "top", 2, true, 10);
        Game.idle();
        assertEquals(0, ((long[]) ShadowNative.boards.get(0)[3]).length);
    }

    /**
     * Puts three scores on "board": Ann 1500, the local player 700 through the service, and Bob
     * 300. It returns the local player's id so tests can find that row.
     */
    private static String submitThreeScores() {
        Leaderboards.clearScores();
        Leaderboards.submitScoreOf("board", "p-ann", "Ann", 1500);
        updateLeaderboardScore("board", 700);
        Leaderboards.submitScoreOf("board", "p-bob", "Bob", 300);
        return getPlayerId();
    }

    @Test
    public void topScoresReachOnLeaderboardResultInRankOrder() {
        // Ranks 1 to 3 follow score order, and formatted scores use grouping, so 1500 becomes
        // "1,500". Only the outer two names are checked, not the local player's.
        String me = submitThreeScores();
        getTopLeaderboardScores("board", "top", 2, true, 25);
        Game.idle();
        assertEquals(Arrays.asList("board top"), ShadowNative.calls);
        Object[] board = ShadowNative.boards.get(0);
        assertEquals(me, board[0]);
        String[] names = (String[]) board[1];
        assertEquals("Ann Bob", names[0] + " " + names[2]);
        assertArrayEquals(new String[] { "p-ann", me, "p-bob" }, (String[]) board[2]);
        assertArrayEquals(new long[] { 1500, 700, 300 }, (long[]) board[3]);
        assertArrayEquals(new String[] { "1,500", "700", "300" }, (String[]) board[4]);
        assertArrayEquals(new long[] { 1, 2, 3 }, (long[]) board[5]);
    }

    @Test
    public void centeredScoresAndPagingOnALoadedBufferAndAnUnknownOneIsLogged() {
        // With a page size of 1, "mid" centres on the local player at rank 2 and returns only that
        // player, and "top" returns only p-ann. Paging "top" by one gives rank 2. The unknown
        // buffer adds no callback, only a log line, so exactly three calls are recorded.
        String me = submitThreeScores();
        getCenteredLeaderboardScores("board", "mid", 2, true, 1);
        getTopLeaderboardScores("board", "top", 2, true, 1);
        Game.idle();
        getMoreScoresForBufferId("top", 1, 0);
        getMoreScoresForBufferId("unknown", 1, 0);
        Game.idle();
        assertEquals(Arrays.asList("board mid", "board top", "board top"), ShadowNative.calls);
        assertArrayEquals(new String[] { me }, (String[]) ShadowNative.boards.get(0)[2]);
        assertArrayEquals(new String[] { "p-ann" }, (String[]) ShadowNative.boards.get(1)[2]);
        assertArrayEquals(new long[] { 2 }, (long[]) ShadowNative.boards.get(2)[5]);
        assertTrue(ShadowLog.getLogsForTag("GooglePlayServices_java").stream()
                .anyMatch(log -> log.msg.startsWith("Attempting to load more scores")));
    }

    @Test
    public void videoRecordingOpensTheOverlayAndReportsRecordingChanges() {
        // startVideoRecording opens the overlay as a screen titled "Screen recording". Each later
        // overlay state reports one recording change.
        assertTrue(isVideoRecordingSupported());
        startVideoRecording();
        Game.idle();
        assertEquals("Screen recording", activity().getNextStartedActivityForResult().intent.getStringExtra(GamesScreenActivity.EXTRA_TITLE));
        // Shown, capture started, capture stopped, dismissed: only a started capture records.
        for (int state : new int[] { 1, 2, 3, 4 }) {
            Videos.changeCaptureOverlayState(state);
        }
        Game.idle();
        // One report per state, in order, and only state 2 reports true.
        assertEquals(Arrays.asList("recording false", "recording true", "recording false", "recording false"), ShadowNative.calls);
    }
}
