/*
 * Stand-in for the Players entry point of Google Play Games (com.google.android.gms.games), a
 * sign-in service and a game server that is not served here: it answers the local player that
 * the client signed in.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    Players() {
    }

    /**
     * Throws IllegalStateException unless the client is connected with the Games API.
     */
    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games.");
        }
        return new Player(client.getLocalPlayerId(), client.getLocalPlayerName());
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }
}
