/*
 * Stand-in for ResultCallback of Google Play services (com.google.android.gms.common.api), part of
 * the GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not
 * served here. It receives the answer of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
