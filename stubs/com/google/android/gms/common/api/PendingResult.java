/*
 * Stand-in for PendingResult of Google Play services (com.google.android.gms.common.api), part of
 * the GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not
 * served here. The stand-in has its answer at once; it is handed to the callback in a later turn
 * of the main looper, as the service would answer asynchronously.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
