/*
 * Stand-in for the Games entry point of Google Play Games (com.google.android.gms.games), a
 * sign-in service and a game server that is not served here. It names the Games API and scope
 * that a GoogleApiClient is built with, and holds the entry points that the game calls; their
 * answers come from what the stand-in keeps in memory for the local player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Videos Videos = new Videos();

    private Games() {
    }
}
