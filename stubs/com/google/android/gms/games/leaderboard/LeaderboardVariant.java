/*
 * Stand-in for LeaderboardVariant of Google Play Games (com.google.android.gms.games.leaderboard),
 * a sign-in service and a game server that is not served here: the time spans and collections
 * that a score load names.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;

    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_SOCIAL = 1;

    private LeaderboardVariant() {
    }
}
