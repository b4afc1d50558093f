/*
 * Tests FacebookService and FacebookDialog with the Facebook SDK running and the two native
 * callbacks shadowed, so session states and dialog completions are recorded. Each test clears the
 * records and starts the game fresh. answer feeds back the result of the next screen the SDK
 * started for result, as OK or cancelled, with the started intent's extras and an optional error.
 * Login is checked through the reported state numbers, the token and the permissions. Dialogs are
 * checked by matching the id each show call returns with the id each completion carries.
 */
package com.gallador.netgameskit.social.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.ServerProtocol;
import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ThreadHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FacebookServiceTest.ShadowFacebookService.class, FacebookServiceTest.ShadowFacebookDialog.class})
public class FacebookServiceTest {
    @Implements(FacebookService.class)
    public static class ShadowFacebookService {
        /**
         * Session states in the order native code would receive them.
         */
        static final List<Integer> states = new ArrayList<>();

        @Implementation
        protected static void nativeOnStateChanged(int state) { states.add(state); }
    }

    @Implements(FacebookDialog.class)
    public static class ShadowFacebookDialog {
        /**
         * Kept as "id error recipients" strings. Arrays.toString prints null recipients as "null".
         */
        static final List<String> completions = new ArrayList<>();

        @Implementation
        protected static void onDialogCompletes(int id, int error, String[] recipients) {
            completions.add(id + " " + error + " " + Arrays.toString(recipients));
        }
    }

    private Activity activity;

    @Before
    public void startGame() {
        ShadowFacebookService.states.clear();
        ShadowFacebookDialog.completions.clear();
        activity = start();
    }

    // Idles so the SDK's posted start-up work has run before the test continues.
    private static Activity start() {
        Activity started = Game.start();
        Game.idle();
        return started;
    }

    /**
     * Answers the next screen started for result by its request code (receiveResult finds the code
     * by the intent, and the stand-in's screens differ only in extras), OK carrying its extras back
     * as the stand-in's screen does.
     */
    private void answer(int resultCode, String error) {
        Game.idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result data copies the started intent's extras. An error extra added on top turns an
        // OK answer into a failure, as the last dialog test shows.
        Intent data = new Intent().putExtras(started.intent);
        if (error != null) {
            data.putExtra(CallbackManagerImpl.EXTRA_ERROR, error);
        }
        shadowOf(activity).callOnActivityResult(started.requestCode, resultCode, data);
        Game.idle();
    }

    @Test
    public void stateAtStartIsNotLoggedInWithoutTokenAndCachedTokenWithOne() {
        // Without a token the state at start is 0.
        assertEquals(0, FacebookService.getActiveSessionState());

        // Logging in and then starting the game again gives state 1, because the token from that
        // login is kept.
        FacebookService.startLoginWithPermissions(new String[] {"public_profile"}, 0);
        answer(Activity.RESULT_OK, null);
        activity = start();

        assertEquals(1, FacebookService.getActiveSessionState());
    }

    @Test
    public void loginShowsTheLoginScreenAndSuccessGrantsTheToken() {
        FacebookService.startLoginWithPermissions(new String[] {"public_profile", "user_friends"}, 0);
        answer(Activity.RESULT_OK, null);

        // A successful login reports 3 once and grants exactly the requested permissions, so
        // user_friends is granted and email is not.
        assertEquals(Arrays.asList(3), ShadowFacebookService.states);
        assertTrue(FacebookService.hasPermission("user_friends"));
        assertFalse(FacebookService.hasPermission("email"));
        assertFalse(FacebookService.getAccessToken().isEmpty());

        // Asking only for a permission already granted opens no screen and reports 3 again.
        FacebookService.startLoginWithPermissions(new String[] {"user_friends"}, 0);
        Game.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(3, 3), ShadowFacebookService.states);
    }

    @Test
    public void loginCancelledOrFailedReportsFailedWithoutToken() {
        FacebookService.startLoginWithPermissions(new String[] {"public_profile"}, 0);
        // A cancel and an OK carrying an error both report 4 and leave no token.
        answer(Activity.RESULT_CANCELED, null);
        FacebookService.startLoginWithPermissions(new String[] {"public_profile"}, 0);
        answer(Activity.RESULT_OK, "no network");

        assertEquals(Arrays.asList(4, 4), ShadowFacebookService.states);
        assertEquals("", FacebookService.getAccessToken());
    }

    @Test
    public void logoutReportsLoggedOutAndDropsTheToken() {
        FacebookService.startLoginWithPermissions(new String[] {"public_profile"}, 0);
        answer(Activity.RESULT_OK, null);
        // Logout reports 5 and clears the token and the granted permissions.
        FacebookService.logout(true);
        Game.idle();

        assertEquals(Arrays.asList(3, 5), ShadowFacebookService.states);
        assertEquals("", FacebookService.getAccessToken());
        assertFalse(FacebookService.hasPermission("public_profile"));
    }

    @Test
    public void appIdMustMatchTheManifestAndGraphVersionIsTheSdks() {
        // "42" throws IllegalStateException, while 100000000000001 is accepted and read back. The
        // Graph version is the SDK's default.
        assertThrows(IllegalStateException.class, () -> FacebookService.setFacebookAppId("42"));
        FacebookService.setFacebookAppId("100000000000001");

        assertEquals("100000000000001", FacebookService.getFacebookAppID());
        assertEquals(ServerProtocol.getDefaultAPIVersion(), FacebookService.getGraphAPIVersion());
    }

    @Test
    public void dialogsShownTogetherEachCompleteWithTheirOwnId() {
        // Both dialogs are opened before either is answered, and completions are compared as sets,
        // not by order. The game request echoes its two recipients and the share reports none.
        int request = FacebookDialog.showGameRequest("Lives", "Send me a life", "life", new String[] {"p1", "p2"}, 1, 1);
        int share = FacebookDialog.showShare("Score", "I scored", "https://example.com", "https://example.com/i.png", "game:beat", "level", "game:level");
        answer(Activity.RESULT_OK, null);
        answer(Activity.RESULT_OK, null);

        assertEquals(new HashSet<>(Arrays.asList(request + " 0 [p1, p2]", share + " 0 null")),
                new HashSet<>(ShadowFacebookDialog.completions));
    }

    @Test
    public void dialogsAskedForOnTheGlThreadEachCompleteWithTheirOwnId() {
        final List<String> expected = new ArrayList<>();
        // As native code asks, on the GL thread: the game request is built later on the GL thread and
        // the share on the UI thread, each after the next dialog has taken its id.
        ThreadHelper.callOnGLThread(() -> {
            expected.add(FacebookDialog.showGameRequest("Lives", "Send me a life", null, null, 0, 0) + " 0 null");
            expected.add(FacebookDialog.showShare("Score", "I scored", "https://example.com", "https://example.com/i.png", "game:beat", "level", "game:level") + " 0 null");
        });
        // Answers the two screens opened from the first GL-thread block before the second block
        // asks for more.
        answer(Activity.RESULT_OK, null);
        answer(Activity.RESULT_OK, null);
        ThreadHelper.callOnGLThread(() -> {
            expected.add(FacebookDialog.showShare("Score", "I scored", "https://example.com", "https://example.com/i.png", "game:beat", "level", "game:level") + " 0 null");
            expected.add(FacebookDialog.showGameRequest("Lives", "Send me a life", null, null, 0, 0) + " 0 null");
        });
        answer(Activity.RESULT_OK, null);
        answer(Activity.RESULT_OK, null);

        assertEquals(new HashSet<>(expected), new HashSet<>(ShadowFacebookDialog.completions));
    }

    @Test
    public void dialogsReportCancelErrorAndRequestsWithoutRecipients() {
        // An OK answer with no recipients completes with error 0 and null, a cancel with 1, and an
        // OK with an error with -1. The failed request reports null recipients even though p1 was
        // passed.
        int request = FacebookDialog.showGameRequest("Lives", "Send me a life", null, null, 0, 0);
        answer(Activity.RESULT_OK, null);
        int share = FacebookDialog.showShare("Score", "I scored", "https://example.com", "https://example.com/i.png", "game:beat", "level", "game:level");
        answer(Activity.RESULT_CANCELED, null);
        int failed = FacebookDialog.showGameRequest("Lives", "Send me a life", null, new String[] {"p1"}, 2, 2);
        answer(Activity.RESULT_OK, "no network");

        assertEquals(Arrays.asList(request + " 0 null", share + " 1 null", failed + " -1 null"), ShadowFacebookDialog.completions);
    }
}
