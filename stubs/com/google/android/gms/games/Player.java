/*
 * Stand-in for Player of Google Play Games (com.google.android.gms.games), a sign-in service and
 * a game server that is not served here: the id and display name of one player.
 */
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String displayName;

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
