/*
 * Stand-in for Api of Google Play services (com.google.android.gms.common.api), part of the
 * GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not served
 * here. An Api is only a named token that a client is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
