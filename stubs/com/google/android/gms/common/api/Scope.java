/*
 * Stand-in for Scope of Google Play services (com.google.android.gms.common.api), part of the
 * GoogleApiClient stand-in: Google Play Games, a sign-in service and a game server, is not served
 * here. A scope is the address of a permission that the client asks for at sign-in.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
