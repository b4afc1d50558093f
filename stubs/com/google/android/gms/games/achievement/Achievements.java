/*
 * Stand-in for the Achievements entry point of Google Play Games
 * (com.google.android.gms.games.achievement), a sign-in service and a game server that is not
 * served here. It keeps each achievement's unlock and steps in memory for the process; the
 * stand-in does not know the achievements' step totals, so steps never unlock by themselves.
 * Tests read the state with isUnlocked and getCurrentSteps and empty it with clearStates.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesScreenActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Achievements {
    private static final Map<String, State> STATES = new LinkedHashMap<>();

    private static final class State {
        boolean unlocked;
        int steps;
    }

    public Achievements() {
    }

    public void unlockImmediate(GoogleApiClient client, String id) {
        checkConnected(client);
        synchronized (STATES) {
            stateOf(id).unlocked = true;
        }
    }

    public void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        checkConnected(client);
        if (numSteps <= 0) {
            throw new IllegalArgumentException("numSteps must be greater than 0");
        }
        synchronized (STATES) {
            stateOf(id).steps += numSteps;
        }
    }

    /**
     * Raises the steps to numSteps; steps already made are never taken back.
     */
    public void setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        checkConnected(client);
        if (numSteps <= 0) {
            throw new IllegalArgumentException("numSteps must be greater than 0");
        }
        synchronized (STATES) {
            State state = stateOf(id);
            state.steps = Math.max(state.steps, numSteps);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        checkConnected(client);
        String[] lines;
        synchronized (STATES) {
            lines = new String[STATES.size()];
            int i = 0;
            for (Map.Entry<String, State> entry : STATES.entrySet()) {
                State state = entry.getValue();
                lines[i++] = entry.getKey() + ": " + (state.unlocked ? "unlocked" : "locked") + ", " + state.steps + " steps";
            }
        }
        return GamesScreenActivity.screenIntent(client.getContext(), "Achievements", lines);
    }

    /** Test hook: whether the achievement has been unlocked. */
    public static boolean isUnlocked(String id) {
        synchronized (STATES) {
            State state = STATES.get(id);
            return state != null && state.unlocked;
        }
    }

    /** Test hook: the steps the achievement has made, 0 when none. */
    public static int getCurrentSteps(String id) {
        synchronized (STATES) {
            State state = STATES.get(id);
            return state != null ? state.steps : 0;
        }
    }

    /** Test hook: forgets every achievement's state. */
    public static void clearStates() {
        synchronized (STATES) {
            STATES.clear();
        }
    }

    private static State stateOf(String id) {
        State state = STATES.get(id);
        if (state == null) {
            state = new State();
            STATES.put(id, state);
        }
        return state;
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games.");
        }
    }
}
