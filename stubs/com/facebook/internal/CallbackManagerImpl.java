/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * callback manager that the login and the dialogs register on, one callback per request code.
 * The activity's results, forwarded to onActivityResult, answer the callback registered for that
 * code:
 * - data carrying EXTRA_ERROR: onError, with that message;
 * - RESULT_OK: onSuccess, with the result intent (may be null);
 * - RESULT_CANCELED: onCancel;
 * - any other result code: onError.
 * A later registration for a code replaces the earlier one; a registration stays for every later
 * result.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    /** Request codes of the activities that the stand-in starts for result. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final int SHARE_REQUEST_CODE = 0xFB02;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xFB03;

    /** A result intent extra (String): the login or dialog failed with this message. */
    public static final String EXTRA_ERROR = "com.facebook.error_message";

    private final Map<Integer, FacebookCallback<Intent>> callbacks = new HashMap<>();

    public CallbackManagerImpl() {
    }

    public synchronized void registerCallback(int requestCode, FacebookCallback<Intent> callback) {
        callbacks.put(requestCode, callback);
    }

    /** Answers the callback registered for requestCode; false when there is none. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Intent> callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }

        String error = (data != null) ? data.getStringExtra(EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Unexpected result code " + resultCode));
        }
        return true;
    }
}
