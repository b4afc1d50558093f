/*
 * Stand-in for GoogleApiClient of Google Play services (com.google.android.gms.common.api), the
 * sign-in connection under Google Play Games. Play Games is a sign-in service and a game server
 * and is not served here, so this client signs in a local player: an id and a display name made
 * once and kept in the app's preferences. connect() answers its callbacks on the main looper.
 * A test makes the next connect fail with failNextConnect.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesScreenActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private static final String PREFS_NAME = "com.google.android.gms.games.local_player";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_PLAYER_NAME = "display_name";

    /** The failure that the next connect of any client ends in; null when it succeeds. */
    private static Integer nextFailureCode;
    private static boolean nextFailureHasResolution;

    private final Context context;
    private final List<Api> apis;
    private final List<Scope> scopes;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connected;
    private boolean connecting;
    /** Counts connect and disconnect calls, so that an answer for an abandoned attempt is dropped. */
    private int attempt;
    private String localPlayerId;
    private String localPlayerName;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
        scopes = new ArrayList<>(builder.scopes);
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /**
     * Test hook: the next connect() of any client fails with this ConnectionResult error code,
     * with a resolution screen when withResolution is true. Error code 0 (success) takes back a
     * failure that no connect has used yet.
     */
    public static synchronized void failNextConnect(int errorCode, boolean withResolution) {
        nextFailureCode = (errorCode == 0) ? null : errorCode;
        nextFailureHasResolution = withResolution;
    }

    private static synchronized ConnectionResult takeNextFailure(Context context) {
        if (nextFailureCode == null) {
            return null;
        }
        ConnectionResult result = new ConnectionResult(nextFailureCode, nextFailureHasResolution
                ? GamesScreenActivity.screenIntent(context, "Sign in to Google Play Games", new String[] { "Local player" })
                : null);
        nextFailureCode = null;
        return result;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt || !connecting) {
                    return;
                }
                connecting = false;
                ConnectionResult failure = takeNextFailure(context);
                if (failure != null) {
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(failure);
                    }
                    return;
                }
                signInLocalPlayer();
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        connected = false;
        localPlayerId = null;
        localPlayerName = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public Context getContext() {
        return context;
    }

    /** The signed-in local player's id, for the Games stand-in; null while not connected. */
    public String getLocalPlayerId() {
        return localPlayerId;
    }

    /** The signed-in local player's display name, for the Games stand-in; null while not connected. */
    public String getLocalPlayerName() {
        return localPlayerName;
    }

    private void signInLocalPlayer() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        String name = prefs.getString(KEY_PLAYER_NAME, null);
        if (id == null || name == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                digits.append(random.nextInt(10));
            }
            id = "g" + digits;
            name = "Player " + digits.substring(16);
            prefs.edit().putString(KEY_PLAYER_ID, id).putString(KEY_PLAYER_NAME, name).apply();
        }
        localPlayerId = id;
        localPlayerName = name;
    }
}
