/*
 * Tracks the Facebook login state in a static int that native code reads and is told about on the
 * GL thread. onCreate sets up the shared callback manager, sets the starting state from any cached
 * access token, and registers a login callback that maps each login outcome to a state. onCreate
 * must run before onActivityResult, since it creates the callback manager that activity results
 * are forwarded to; FacebookDialog also registers its dialog callbacks on that same manager.
 * startLoginWithPermissions asks Facebook only for permissions not yet granted, and logout signs
 * out. Both change state through setActiveSessionState.
 */
package com.gallador.netgameskit.social.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FacebookService extends Service {

    //
    // Internal vars
    //
    private static final String LOG_TAG = "FacebookManager_java";

    /**
     * Shared with FacebookDialog, whose share and game request callbacks are registered on this
     * same manager.
     */
    static CallbackManager callbackManager;

    // The Facebook app id.
    public static String facebookAppId;

    // Constants for the Facebook session onStateChange.
    // The numeric values of these cannot change as they're
    // passed into the C++ code by value.
    static final int STATE_NOT_LOGGED_IN = 0;
    /**
     * These values reach native code through nativeOnStateChanged, so the numbers must stay in
     * step with it.
     */
    static final int STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN = 1;
    static final int STATE_LOGGING_IN = 2;
    static final int STATE_LOGGED_IN = 3;
    static final int STATE_LOG_IN_FAILED = 4;
    static final int STATE_LOGGED_OUT = 5;
    static int state = STATE_NOT_LOGGED_IN;

    // Shared preferences.
    public final static String FacebookPrefs = "FacebookPrefs";

    enum LastAction
    {
        NONE,
        LOGIN,
        REQUEST_READ,
    }
    private static LastAction action = LastAction.NONE;

    public native static void nativeOnStateChanged(int state);

    public static int getActiveSessionState() {
        return state;
    }

    public static String getGraphAPIVersion() {
        return ServerProtocol.getDefaultAPIVersion();
    }

    public static void setFacebookAppId(String in_appId)
    {
        facebookAppId = in_appId;

        // The app id is read from the activity's metadata under the Facebook SDK key.
        String appId = ActivityLocator.getActivityExt().getMetadata("com.facebook.sdk.ApplicationId");

        // A missing metadata id or any difference throws; facebookAppId has already been set to
        // the new value before this check.
        if (appId == null || !facebookAppId.equals(appId))
        {
            Log.e("FacebookService", String.format("Mismatch between bundle Facebook ID=%s and C++ Facebook ID=%s", appId, in_appId));
            throw new IllegalStateException();
        }
    }

    public static String getFacebookAppID()
    {
        return facebookAppId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        callbackManager = new CallbackManagerImpl();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached token gives state 1, otherwise 0; this does not mean the user is logged in.
        state = (accessToken != null) ? STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN : STATE_NOT_LOGGED_IN;

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success result that carries no access token still counts as a failed
                        // login.
                        if (loginResult.getAccessToken() != null) {
                            setActiveSessionState(FacebookService.STATE_LOGGED_IN);
                        }
                        else {
                            setActiveSessionState(FacebookService.STATE_LOG_IN_FAILED);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A user cancel is reported the same as an error, as STATE_LOG_IN_FAILED.
                        setActiveSessionState(FacebookService.STATE_LOG_IN_FAILED);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        setActiveSessionState(FacebookService.STATE_LOG_IN_FAILED);
                    }
                });
    }

    @Override
    public void onResume(){
        // The current activity must be an ActivityExt, or this cast throws.
        ActivityExt appActivity = (ActivityExt) ActivityLocator.getActivity();

        // The id is filled from metadata only when not yet set, so a value from setFacebookAppId
        // is kept.
        if (facebookAppId == null)
        {
            facebookAppId = appActivity.getMetadata("com.facebook.sdk.ApplicationId");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        ((CallbackManagerImpl)callbackManager).onActivityResult(requestCode, resultCode, data);
    }

    public static void setActiveSessionState(final int newState)
    {
        // The field changes at once, and native code is told of newState later on the GL thread,
        // so a change that follows before then does not stand in for this one.
        state = newState;
        ThreadHelper.callOnGLThread(new Runnable() {
            public void run() {
                nativeOnStateChanged(newState);
            }
        });
    }

    public static boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean hasPermission = false;

        if (accessToken != null)
        {
            Set<String> grantedPermissions = accessToken.getPermissions();
            // The check is an exact string match against the permissions granted to the current
            // token.
            hasPermission = grantedPermissions.contains(permission);
        }

        return hasPermission;
    }

    public static void startLoginWithPermissions(String[] permissions, int roles)
    {
        List<String> permissionsToRequestTemp = new LinkedList<>();

        // Check to see if we have any of the permissions we need
        for (String requestedPermission : permissions)
        {
            // Requesting "email" and "public_profile" while "email" is already granted leaves only
            // "public_profile" to request.
            if (!hasPermission(requestedPermission))
            {
                permissionsToRequestTemp.add(requestedPermission);
            }
        }

        // When nothing is missing, including an empty permissions array, the state goes straight
        // to logged in without showing any login screen.
        if (permissionsToRequestTemp.isEmpty())
        {
            setActiveSessionState(FacebookService.STATE_LOGGED_IN);
        }
        else
        {
            LoginManager lm = LoginManager.getInstance();
            // The outcome comes back through onActivityResult to the callback manager, which calls
            // the login callback registered in onCreate.
            lm.logInWithReadPermissions(ActivityLocator.getActivity(), permissionsToRequestTemp);
        }
    }

    // Logs the user out of Facebook.
    public static void logout(boolean clearSettings)
    {
        LoginManager lm = LoginManager.getInstance();
        lm.logOut();

        // The logged-out state is set right after the logout call, not through the login callback.
        setActiveSessionState(STATE_LOGGED_OUT);
    }

    /* This retrieves the current access token for the logged-in user, or an empty string if not logged in */
    public static String getAccessToken()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Starts as an empty string so callers get "" rather than null when there is no token.
        String token = "";
        if (accessToken != null)
        {
            token = accessToken.getToken();
        }

        return token;
    }
}
