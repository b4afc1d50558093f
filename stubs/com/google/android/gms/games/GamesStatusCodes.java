/*
 * Stand-in for GamesStatusCodes of Google Play Games (com.google.android.gms.games), a sign-in
 * service and a game server that is not served here: the status code of a good answer.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;

    private GamesStatusCodes() {
    }
}
