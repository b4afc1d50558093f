package com.gallador.cocoskit.services.googleplaygames;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Static wrapper around one shared GameHelper. mHelper is assigned only in init(), so signIn and
 * signOut need init() to have run first.
 */
public class GooglePlayGamesService extends Service {
    /**
     * Kept distinct from INTENT_REQUEST_CODE. onActivityResult tests only INTENT_REQUEST_CODE, so
     * capture overlay results never trigger its disconnect branch.
     */
    private static final int CAPTURE_INTENT_REQUEST_CODE = 777;
    /**
     * Log tag for Google Play Services.
     */
    private static final String LOG_TAG = "GooglePlayServices_java";
    /**
     * The request code for achievements and other intents from Google Play Games.
     */
    private static final int INTENT_REQUEST_CODE = 2045;
    /**
     * The game helper we use to provide Google Play Games support.
     */
    protected static GameHelper mHelper;
    /**
     * Listener for events reported by Google Play Games.
     */
    protected GameListener mGameListener;
    private static VideoCaptureListener videoCaptureListener = null;

    protected int m_RequestedClients = CLIENT_GAMES;
    /**
     * Static and keyed by the caller's bufferId. A later load under the same id replaces the
     * entry, and onDestroy empties the whole map.
     */
    private static Map<String,LeaderboardScoreBuffer> mLBScoreBufferMap = new HashMap<String,LeaderboardScoreBuffer>();
    private String[] m_AdditionalScopes;

    public static final int CLIENT_GAMES = 1;

    /**
     * Returns the Google API client of the game helper.
     *
     * @return the API client.
     */
    private static GoogleApiClient getAPIClient() {
        return mHelper.getApiClient();
    }

    /**
     * Requests to get centered leaderboard scores.
     * This is an asynchronous method. The result will be delivered via onLeaderboardResult()
     * native call when it is ready. The result data will also be stored in a buffer with this data,
     * and be updateable by calling getMoreScoresForBufferId() method.
     *
     * @param leaderboardId
     *              String id of the leaderboard
     * @param bufferId
     *              String id of the buffer which will be created with this data
     * @param span
     *              int time span of query scores (i.e. all time, daily...)
     *              values: LeaderboardVariant.TIME_SPAN_DAILY, TIME_SPAN_WEEKLY and TIME_SPAN_ALL_TIME
     * @param isPublic
     *              True if the request is to get only the public scores, false otherwise
     * @param maxResults
     *              int maximum number of result to be retrieved
     */
    public static void getCenteredLeaderboardScores(String leaderboardId, String bufferId, int span, boolean isPublic, int maxResults) {
        // When signed out, the request is dropped and onLeaderboardResult is never called, so
        // native code gets no reply.
        if (GooglePlayGamesService.isConnected()) {
            Games.Leaderboards.loadPlayerCenteredScores (
                getAPIClient(),
                leaderboardId,
                span,
                isPublic ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL,
                maxResults)
                    .setResultCallback(new LeaderboardListener(bufferId));
        }
    }

    /**
     * Requests to get more scores which belong to the initially chosen buffer. This is to allow future
     * update of buffered data, rather than reloading it.
     * This is an asynchronous method. The result will be delivered via onLeaderboardResult()
     * native call when it is ready.
     *
     * @param bufferId
     *              String id of the buffer which has been created previously
     * @param pageSize
     *              int number of queried scores
     * @param pageDirection
     *              int direction of scores
     *              values: PAGE_NEXT or PAGE_PREV
     */
    public static void getMoreScoresForBufferId(String bufferId, int pageSize, int pageDirection) {
        if (GooglePlayGamesService.isConnected()) {
            // An unknown bufferId is only logged and produces no native callback.
            if (mLBScoreBufferMap.containsKey(bufferId)) {
                LeaderboardScoreBuffer buffer = mLBScoreBufferMap.get(bufferId);
                Games.Leaderboards.loadMoreScores(
                    getAPIClient(),
                    buffer,
                    pageSize,
                    pageDirection)
                        .setResultCallback(new LeaderboardListener(bufferId));
            }
            else {
                Log.d(LOG_TAG, "Attempting to load more scores for a leaderboard which has not been loaded previously.");
            }
        }
    }

    /**
     * Gives back the player id of the current player.
     *
     * @return String playerId
     */
    public static String getPlayerId() {
        // Any exception, including one thrown while signed out, yields "" instead of propagating.
        try {
            return Games.Players.getCurrentPlayerId(getAPIClient());
        }
        catch(Exception e) {
        }
        return "";
    }

    /**
     * Requests to get top leaderboard scores.
     * This is an asynchronous method. The result will be delivered via onLeaderboardResult()
     * native call when it is ready. The result data will also be stored in a buffer with this data,
     * and be updateable by calling getMoreScoresForBufferId() method.
     *
     * @param leaderboardId
     *              String id of the leaderboard
     * @param bufferId
     *              String id of the buffer which will be created with this data
     * @param span
     *              int time span of query scores (i.e. all time, daily...)
     *              values: LeaderboardVariant.TIME_SPAN_DAILY, TIME_SPAN_WEEKLY and TIME_SPAN_ALL_TIME
     * @param isPublic
     *              True if the request is to get only the public scores, false otherwise
     * @param maxResults
     *              int maximum number of result to be retrieved
     */
    public static void getTopLeaderboardScores(String leaderboardId, String bufferId, int span, boolean isPublic, int maxResults) {
        if (GooglePlayGamesService.isConnected()) {
            // The public collection is used when isPublic is true, and the social collection
            // otherwise.
            Games.Leaderboards.loadTopScores(
                getAPIClient(),
                leaderboardId,
                span,
                isPublic ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL,
                maxResults)
                    .setResultCallback(new LeaderboardListener(bufferId));
        }
    }

    /**
     * Increments an achievement. The increment is reported immediately if the player is
     * connected to Google Play Games, otherwise it is only logged.
     *
     * @param achievementId The ID of the achievement to report.
     * @param amount        The desired increment.
     */
    public static void incrementAchievement(final String achievementId, final int amount) {
        // Zero or negative amounts return silently, without logging.
        if (amount <= 0) {
            return;
        }
        // The outer catch covers the connection check and the scheduling. The inner catch covers
        // the report itself, which runs later on the UI thread.
        try {
            if (GooglePlayGamesService.isConnected()) {
                //Always report the increment on the UI thread.
                ThreadHelper.callOnUIThread(new Runnable() {
                    public void run() {
                        try {
                            Games.Achievements.incrementImmediate(getAPIClient(), achievementId, amount);
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, String.format("Exception in incrementAchievement %s by %d.", achievementId, amount), e);
                        }
                    }
                });
            } else {
                Log.d(LOG_TAG, "Call to incrementAchievement while player is NOT connected.");
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, String.format("Exception in incrementAchievement %s by %d.", achievementId, amount), e);
        }
    }

    /**
     * Gives back whether player is connected to Google Play Games or not.
     *
     * @return True if player is connected, false otherwise.
     */
    public static boolean isConnected() {
        // This also returns false before init(), because the exception from the null mHelper is
        // caught.
        try {
            return mHelper.isSignedIn();
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * It should return whether video recording is supported on current device and system or not.
     * @return True if video recording is supported by the system on current device, false otherwise.
     */
    public static boolean isVideoRecordingSupported() {
        try {
            // The connection check runs first, so the capture query is skipped when signed out.
            return (isConnected() && Games.Videos.isCaptureSupported(getAPIClient()));
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets the steps of an achievement. The steps are reported immediately if the player is
     * connected to Google Play Games, otherwise it is only logged.
     *
     * @param achievementId The ID of the achievement to report.
     * @param amount        The number of steps to set.
     */
    public static void setAchievementIncrement(final String achievementId, final int amount) {
        // setStepsImmediate sets the achievement's total step count. amount is that total, not a
        // delta.
        if (amount <= 0) {
            return;
        }
        try {
            if (GooglePlayGamesService.isConnected()) {
                //Always report the increment on the UI thread.
                ThreadHelper.callOnUIThread(new Runnable() {
                    public void run() {
                        try {
                            Games.Achievements.setStepsImmediate(getAPIClient(), achievementId, amount);
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, String.format("Exception in setAchievementIncrement %s by %d.", achievementId, amount), e);
                        }
                    }
                });
            } else {
                Log.d(LOG_TAG, "Call to setAchievementIncrement while player is NOT connected.");
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, String.format("Exception in setAchievementIncrement %s by %d.", achievementId, amount), e);
        }
    }

    /**
     * Shows the achievements Google Play Games UI.
     */
    public static void showAchievements() {
        try {
            if (GooglePlayGamesService.isConnected()) {
                Intent intent = Games.Achievements.getAchievementsIntent(getAPIClient());
                ActivityLocator.getActivity().startActivityForResult(intent, INTENT_REQUEST_CODE);
            } else {
                // When signed out, sign-in starts instead of the UI. The caller must ask again
                // after sign-in to see the achievements.
                GooglePlayGamesService.signIn();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, String.format("Exception in showAchievements."), e);
        }
    }

    /**
     * Shows the leaderboards Google Play Games UI.
     */
    public static void showLeaderboards() {
        // Unlike showAchievements, this method has no try block, so exceptions reach the caller.
        if (GooglePlayGamesService.isConnected()) {
            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(GooglePlayGamesService.getAPIClient());
            ActivityLocator.getActivity().startActivityForResult(intent, INTENT_REQUEST_CODE);
        } else {
            GooglePlayGamesService.signIn();
        }
    }

    /**
     * Tries to start user initiated sign in to Google Play Games.
     */
    public static void signIn() {
        // Skipped while a connection attempt is running or the player is already signed in, so
        // attempts never overlap.
        if (!mHelper.isConnecting() && !mHelper.isSignedIn()) {
            mHelper.beginUserInitiatedSignIn();
        } else {
            Log.d(LOG_TAG, "signIn called while a connection attempt was in progress.");
        }
    }

    /**
     * Signs out.
     */
    public static void signOut() {
        // Skipped only while connecting. Signing out while already signed out still goes to the
        // helper.
        if (!mHelper.isConnecting()) {
            mHelper.signOut();
        } else {
            Log.d(LOG_TAG, "signOut called while a connection attempt was in progress.");
        }
    }

    /**
     * Starts video recording. Video capture intent is created and overlay is opened.
     */
    public static void startVideoRecording() {
        // The connection is not checked here. Any exception ends the call silently.
        try {
            Intent intent = Games.Videos.getCaptureOverlayIntent(getAPIClient());
            // The listener is static and registered at most once per process, then reused on later
            // calls.
            if(videoCaptureListener == null) {
                videoCaptureListener = new VideoCaptureListener();
                Games.Videos.registerCaptureOverlayStateChangedListener(getAPIClient(), videoCaptureListener);
            }
            if (intent != null) {
                // The activity is started on the UI thread. The capture result uses
                // CAPTURE_INTENT_REQUEST_CODE.
                ThreadHelper.callOnUIThread(new Runnable() {
                    public void run() {
                        ActivityLocator.getActivity().startActivityForResult(intent, CAPTURE_INTENT_REQUEST_CODE);
                    }
                });
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Unlocks an achievement. The unlock is reported immediately if the player is
     * connected to Google Play Games, otherwise it is only logged.
     *
     * @param achievementId The ID of the achievement to unlock.
     */
    public static void unlockAchievement(final String achievementId) {
        try {
            if (GooglePlayGamesService.isConnected()) {
                //Always report the unlock on the UI thread.
                ThreadHelper.callOnUIThread(new Runnable() {
                    public void run() {
                        try {
                            Games.Achievements.unlockImmediate(getAPIClient(), achievementId);
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, String.format("Exception in unlockAchievement %s.", achievementId), e);
                        }
                    }
                });
            } else {
                Log.d(LOG_TAG, "Call to unlockAchievement while player is NOT connected.");
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, String.format("Exception in unlockAchievement %s.", achievementId), e);
        }
    }

    /**
     * Reports the score to leaderboard.
     *
     * @param leaderboardId
     *              String id of the leaderboard
     * @param score
     *              long value of the score
     */
    public static void updateLeaderboardScore(String leaderboardId, long score) {
        Log.d(LOG_TAG, "updateLeaderboard called: ID: " + leaderboardId + " score: " + score);
        if (GooglePlayGamesService.isConnected()) {
            // Fire-and-forget: the submission result is not observed.
            Games.Leaderboards.submitScore(getAPIClient(), leaderboardId, score);
        } else {
            Log.d(LOG_TAG, "Call to updateLeaderboardScore while player is NOT connected.");
        }
    }

    /**
     * Converts overlay state changes to a recording flag and reports it to native code on the GL
     * thread.
     */
    private static class VideoCaptureListener implements Videos.CaptureOverlayStateListener {
        @Override
        public void onCaptureOverlayStateChanged(int overlayState) {
            // Evaluated on the callback thread, so only a boolean is passed to the GL thread.
            final boolean isRecording = isRecording(overlayState);
            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    reportRecordingChange(isRecording);
                }
            });
        }
        // Only state 2, capture started, counts as recording. Shown (1), capture stopped (3),
        // dismissed (4) and any other state do not.
        boolean isRecording(int overlayState) {
            switch (overlayState) {
                case 0:
                case 1:
                case 3:
                    return false;
                case 2:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Listener for events reported by Google Play Games.
     */
    private class GameListener implements GameHelper.GameHelperListener {
        private GameListener() {
        }

        @Override
        public void onSignInFailed() {
            // With an error, one captured reason goes both to a dialog on the UI thread and to
            // native code on the GL thread.
            if (mHelper.hasSignInError())
            {
                Log.d(LOG_TAG, "Sign in did NOT succeed with error!");
                final GameHelper.SignInFailureReason reason = mHelper.getSignInError();
                ThreadHelper.callOnUIThread(new Runnable() {
                    public void run() {
                        GameHelper.showFailureDialog(ActivityLocator.getActivity(), reason.getActivityResultCode(), reason.getServiceErrorCode());
                    }
                });
                ThreadHelper.callOnGLThread(new Runnable() {
                    public void run() {
                        onSignInError(reason.getServiceErrorCode(), reason.toString());
                    }
                });
            }
            else {
                Log.d(LOG_TAG, "Sign in did NOT succeed!");
                ThreadHelper.callOnGLThread(new Runnable() {
                    public void run() {
                        // -1 with "User Cancelled" reports a failure for which the helper recorded
                        // no error.
                        onSignInError(-1, "User Cancelled");
                    }
                });
            }
        }

        @Override
        public void onSignInSucceeded() {
            // The native callback is queued before the log line, so the two may appear in either
            // order.
            ThreadHelper.callOnGLThread(new Runnable() {
                public void run() {
                    onConnected();
                }
            });
            Log.d(LOG_TAG, "Sign in did succeed!");
        }
    }

    /**
     * Listener for leaderboard events reported by Google Play Games.
     */
    private static class LeaderboardListener implements ResultCallback<Leaderboards.LoadScoresResult> {
        private final String bufferId;

        public LeaderboardListener(String bufferId) {
            super();
            this.bufferId = bufferId;
        }
        @Override
        public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
            // A non-OK status is only logged. The buffer is still read and its contents delivered.
            int statusCode = loadScoresResult.getStatus().getStatusCode();
            if (statusCode != GamesStatusCodes.STATUS_OK) {
                Log.d(LOG_TAG, "ERROR: LeaderboardListener.onResult with error status code " + statusCode);
            }
            LeaderboardScoreBuffer scoreBuffer = loadScoresResult.getScores();
            int scoreCount = scoreBuffer.getCount();
            // Parallel arrays: index i refers to the same leaderboard entry in all five.
            final String[] names = new String[scoreCount];
            final String[] playerIds = new String[scoreCount];
            final long[] scores = new long[scoreCount];
            final String[] formattedScores = new String[scoreCount];
            final long[] ranks = new long[scoreCount];

            for (int i = 0; i < scoreCount; i++) {
                LeaderboardScore lbScore = scoreBuffer.get(i);
                Player player = lbScore.getScoreHolder();
                names[i] = player.getDisplayName();
                playerIds[i] = player.getPlayerId();
                scores[i] = lbScore.getRawScore();
                formattedScores[i] = lbScore.getDisplayScore();
                ranks[i] = lbScore.getRank();
            }
            scoreBuffer.release();
            mLBScoreBufferMap.put(bufferId,scoreBuffer);

            // Read on the callback thread. The GL runnable receives only this fixed value and the
            // filled arrays.
            final String localPlayerId = Games.Players.getCurrentPlayerId(getAPIClient());
            ThreadHelper.callOnGLThread(new Runnable() {
                public void run() {
                    onLeaderboardResult(bufferId, localPlayerId, names, playerIds, scores, formattedScores, ranks);
                }
            });
        }
    }

    /**
     * Initializes Google Play Games connection.
     */
    @Override
    public void init() {
        Log.d(LOG_TAG, "init called");
        // Each call replaces the shared static helper and its listener.
        mHelper = new GameHelper(ActivityLocator.getActivity(), CLIENT_GAMES);
        mGameListener = new GameListener();
        mHelper.setup(mGameListener);
    }

    /**
     * Forwards an activity result to Google Play Games. This serves to facilitate the
     * sign-in process.
     *
     * @param requestCode The request code of the activity that gave the result.
     * @param resultCode  The result code of the activity result.
     * @param data        The data of the activity result.
     * @see android.app.Activity#onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the helper first, whatever the request code, so it can complete
        // sign-in flows.
        mHelper.onActivityResult(requestCode, resultCode, data);
        // Result code 10001 from the Games UI drops the connection.
        if (requestCode == INTENT_REQUEST_CODE && resultCode == 10001) {
            mHelper.disconnect();
        }
    }

    /**
     * Clears the stored leaderboard score buffers.
     */
    @Override
    public void onDestroy() {
        // Only the score buffers are cleared. The helper and the capture listener remain as they
        // are.
        mLBScoreBufferMap.clear();
    }

    /**
     * Tells Google Play Games that the application is starting.
     */
    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart called");
        mHelper.onStart(ActivityLocator.getActivity());
    }

    /**
     * Tells Google Play Games that the application is stopping.
     */
    @Override
    public void onStop() {
        mHelper.onStop();
    }

    /**
     * Native callback for a successful sign-in.
     */
    private native void onConnected();

    /**
     * Native callback delivering loaded leaderboard scores.
     */
    private static native void onLeaderboardResult(String bufferId, String localPlayerId, String[] names, String[] playerIds, long[] scores, String[] formattedScores, long[] ranks);

    /**
     * Native callback for a failed sign-in.
     */
    private native void onSignInError(int errorCode, String errorDescription);

    /**
     * Reports recording state changes of the video capture overlay to native code.
     *
     * @param isRecording true if recording is active
     */
    private static native void reportRecordingChange(boolean isRecording);
}
