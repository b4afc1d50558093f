/*
 * Stand-in for LeaderboardScore of Google Play Games (com.google.android.gms.games.leaderboard),
 * a sign-in service and a game server that is not served here: one player's best score on a
 * leaderboard, with its rank (1 is the best).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {
    private final Player scoreHolder;
    private final long rawScore;
    private final String displayScore;
    private final long rank;

    LeaderboardScore(Player scoreHolder, long rawScore, String displayScore, long rank) {
        this.scoreHolder = scoreHolder;
        this.rawScore = rawScore;
        this.displayScore = displayScore;
        this.rank = rank;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        return displayScore;
    }

    public long getRank() {
        return rank;
    }
}
