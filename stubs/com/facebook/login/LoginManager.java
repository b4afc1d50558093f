/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * login. logInWithReadPermissions starts the stand-in's login screen (DialogActivity) for result
 * with CallbackManagerImpl.LOGIN_REQUEST_CODE, the asked permissions in EXTRA_PERMISSIONS. The
 * result, through the CallbackManager, answers the registered callback; on success a new token
 * holding the asked permissions and those already granted becomes the current (cached) token.
 * logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.DialogActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    /** Intent extra (String list): the permissions that the login asks for. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    private static LoginManager instance;

    // Permissions asked by the login in progress.
    private final Set<String> askedPermissions = new HashSet<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            return;
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new FacebookCallback<Intent>() {
                    @Override
                    public void onSuccess(Intent data) {
                        Set<String> granted = new HashSet<>(takeAskedPermissions());
                        AccessToken current = AccessToken.getCurrentAccessToken();
                        if (current != null) {
                            granted.addAll(current.getPermissions());
                        }
                        AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted);
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    }

                    @Override
                    public void onCancel() {
                        takeAskedPermissions();
                        callback.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        takeAskedPermissions();
                        callback.onError(error);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        ArrayList<String> asked = new ArrayList<>(permissions);
        synchronized (askedPermissions) {
            askedPermissions.clear();
            askedPermissions.addAll(asked);
        }

        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, asked);
        intent.putExtra(DialogActivity.EXTRA_PROMPT, "Log in with Facebook: " + TextUtils.join(", ", asked));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private Set<String> takeAskedPermissions() {
        synchronized (askedPermissions) {
            Set<String> asked = new HashSet<>(askedPermissions);
            askedPermissions.clear();
            return asked;
        }
    }
}
