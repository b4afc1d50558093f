/*
 * Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common), part of
 * the GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not
 * served here. It holds the error code of a failed connection and, when the user can fix it, the
 * intent of the screen that resolves it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Starts the resolution screen for a result; its result comes back to the activity's
     * onActivityResult with the given request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("This connection result has no resolution.");
        }
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + (resolution != null) + "}";
    }
}
