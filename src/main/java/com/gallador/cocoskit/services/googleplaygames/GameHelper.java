package com.gallador.cocoskit.services.googleplaygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Keeps the sign-in to Google Play Games for GooglePlayGamesService. It builds the GoogleApiClient,
 * connects it while the activity is started, lets the user resolve a failed connection through
 * the resolution screen, and tells its listener how the sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Requested client flag for Google Play Games.
     */
    private static final int CLIENT_GAMES = 0x01;
    /**
     * Log tag of the helper.
     */
    private static final String LOG_TAG = "GameHelper";
    /**
     * The request code of the sign-in resolution screen.
     */
    private static final int RC_RESOLVE = 9001;
    /**
     * Activity result codes that Google Play Games gives for a sign-in that went wrong.
     */
    private static final int RESULT_SIGN_IN_FAILED = 10002;
    private static final int RESULT_LICENSE_FAILED = 10003;
    private static final int RESULT_APP_MISCONFIGURED = 10004;

    private Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mApiClient;
    private GameHelperListener mListener;
    /**
     * True while the resolution screen is open; onStart does not connect meanwhile.
     */
    private boolean mResolving = false;
    /**
     * False after the user signed out or cancelled the sign-in, until a sign-in is asked for again.
     */
    private boolean mConnectOnStart = true;
    /**
     * The failed connection that the resolution screen is resolving.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Why the last sign-in failed; null when it did not fail or the user cancelled it.
     */
    private SignInFailureReason mSignInFailureReason;

    /**
     * Listener for the outcome of a sign-in.
     */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Why a sign-in failed: the ConnectionResult error code, and the activity result code of the
     * resolution screen when there was one.
     */
    public static class SignInFailureReason {
        public static final int NO_ACTIVITY_RESULT_CODE = -100;
        private final int mServiceErrorCode;
        private final int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        public SignInFailureReason(int serviceErrorCode) {
            this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        public int getActivityResultCode() {
            return mActivityResultCode;
        }

        @Override
        public String toString() {
            if (mActivityResultCode == NO_ACTIVITY_RESULT_CODE) {
                return "SignInFailureReason(serviceErrorCode: " + mServiceErrorCode + ")";
            }
            return "SignInFailureReason(serviceErrorCode: " + mServiceErrorCode + ", activityResultCode: " + mActivityResultCode + ")";
        }
    }

    /**
     * @param activity         The activity that signs in.
     * @param requestedClients The clients to connect, CLIENT_GAMES.
     */
    public GameHelper(Activity activity, int requestedClients) {
        mActivity = activity;
        mRequestedClients = requestedClients;
    }

    /**
     * Builds the API client. Call it once, before onStart.
     *
     * @param listener The listener told about the sign-in.
     */
    public void setup(GameHelperListener listener) {
        if (mApiClient != null) {
            throw new IllegalStateException("GameHelper: setup was called twice.");
        }
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
        }
        mApiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        if (mApiClient == null) {
            throw new IllegalStateException("GameHelper: no API client before setup.");
        }
        return mApiClient;
    }

    /**
     * Connects, unless the user signed out or a resolution screen is open.
     */
    public void onStart(Activity activity) {
        mActivity = activity;
        if (mApiClient == null) {
            throw new IllegalStateException("GameHelper: setup must be called before onStart.");
        }
        if (mConnectOnStart && !mResolving && !mApiClient.isConnected() && !mApiClient.isConnecting()) {
            Log.d(LOG_TAG, "onStart: connecting");
            mApiClient.connect();
        }
    }

    public void onStop() {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    /**
     * Completes a sign-in resolution. Results of other request codes are left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        mResolving = false;
        if (resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "Resolution succeeded, connecting again.");
            mApiClient.connect();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The user cancelled: a failure without an error, and no new attempt on the next start.
            Log.d(LOG_TAG, "Resolution cancelled.");
            mConnectOnStart = false;
            notifySignInFailed(null);
        } else {
            Log.d(LOG_TAG, "Resolution failed with result code " + resultCode);
            int errorCode = (mConnectionResult != null) ? mConnectionResult.getErrorCode() : 0;
            notifySignInFailed(new SignInFailureReason(errorCode, resultCode));
        }
    }

    public boolean isSignedIn() {
        return mApiClient != null && mApiClient.isConnected();
    }

    /**
     * @return True while connecting or while the resolution screen is open.
     */
    public boolean isConnecting() {
        return mApiClient != null && (mApiClient.isConnecting() || mResolving);
    }

    /**
     * Starts a sign-in that the user asked for. When already signed in, the success is told again.
     */
    public void beginUserInitiatedSignIn() {
        mConnectOnStart = true;
        mSignInFailureReason = null;
        if (mApiClient.isConnected()) {
            notifySignInSucceeded();
        } else if (!mApiClient.isConnecting() && !mResolving) {
            mApiClient.connect();
        }
    }

    /**
     * Signs out; the helper does not connect on start again until a sign-in is asked for.
     */
    public void signOut() {
        mConnectOnStart = false;
        if (mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
    }

    /**
     * Drops the connection without signing out.
     */
    public void disconnect() {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(LOG_TAG, "onConnected");
        mSignInFailureReason = null;
        mConnectOnStart = true;
        notifySignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(LOG_TAG, "onConnectionFailed: " + result);
        mConnectionResult = result;
        if (result.hasResolution() && mActivity != null) {
            try {
                mResolving = true;
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                Log.e(LOG_TAG, "Could not start the sign-in resolution.", e);
                mResolving = false;
            }
        }
        notifySignInFailed(new SignInFailureReason(result.getErrorCode()));
    }

    /**
     * Shows a dialog that says why the sign-in failed.
     *
     * @param activity           The activity that shows the dialog.
     * @param activityResultCode The activity result code of the failure.
     * @param serviceErrorCode   The ConnectionResult error code of the failure.
     */
    public static void showFailureDialog(Activity activity, int activityResultCode, int serviceErrorCode) {
        if (activity == null || activity.isFinishing()) {
            Log.e(LOG_TAG, "No activity to show the sign-in failure dialog on.");
            return;
        }
        String message;
        switch (activityResultCode) {
            case RESULT_APP_MISCONFIGURED:
                message = "This game is not set up correctly for Google Play Games.";
                break;
            case RESULT_SIGN_IN_FAILED:
                message = "Could not sign in. Please check your network connection and try again.";
                break;
            case RESULT_LICENSE_FAILED:
                message = "The licence of this game could not be verified.";
                break;
            default:
                message = "Could not sign in to Google Play Games (error " + serviceErrorCode + ").";
                break;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void notifySignInSucceeded() {
        if (mListener != null) {
            mListener.onSignInSucceeded();
        }
    }

    private void notifySignInFailed(SignInFailureReason reason) {
        mSignInFailureReason = reason;
        if (mListener != null) {
            mListener.onSignInFailed();
        }
    }
}
