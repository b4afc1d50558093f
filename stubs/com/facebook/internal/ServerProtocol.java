/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * Graph API version that the stand-in speaks, a constant of its own.
 */
package com.facebook.internal;

public final class ServerProtocol {
    private static final String GRAPH_API_VERSION = "v7.0";

    private ServerProtocol() {
    }

    public static String getDefaultAPIVersion() {
        return GRAPH_API_VERSION;
    }
}
