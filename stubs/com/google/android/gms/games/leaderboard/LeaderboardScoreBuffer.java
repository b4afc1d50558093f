/*
 * Stand-in for LeaderboardScoreBuffer of Google Play Games
 * (com.google.android.gms.games.leaderboard), a sign-in service and a game server that is not
 * served here. It holds one page of a leaderboard's ranking and remembers which query and which
 * places of the ranking that page covers, so that loadMoreScores can page on from it. release()
 * drops the scores but keeps the page's place.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {
    final String leaderboardId;
    final int span;
    final int collection;
    /** Places of the ranking that this page covers, from windowStart up to but not including windowEnd. */
    final int windowStart;
    final int windowEnd;
    private List<LeaderboardScore> scores;

    LeaderboardScoreBuffer(String leaderboardId, int span, int collection, int windowStart, int windowEnd, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.span = span;
        this.collection = collection;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.scores = new ArrayList<>(scores);
    }

    public int getCount() {
        return (scores != null) ? scores.size() : 0;
    }

    public LeaderboardScore get(int position) {
        if (scores == null) {
            throw new IllegalStateException("The buffer has been released.");
        }
        return scores.get(position);
    }

    public void release() {
        scores = null;
    }
}
