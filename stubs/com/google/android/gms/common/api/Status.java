/*
 * Stand-in for Status of Google Play services (com.google.android.gms.common.api), part of the
 * GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not served
 * here. It carries the status code of one answer.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
