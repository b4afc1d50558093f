/*
 * Stand-in for the Videos entry point of Google Play Games (com.google.android.gms.games.video),
 * a sign-in service and a game server that is not served here. Capture is supported from
 * Android 5.0 (API 21), where screen recording exists; the capture overlay intent opens the
 * stand-in's plain screen. The overlay state listener is kept for its client, and a test changes
 * the overlay state with changeCaptureOverlayState, which tells the listeners of connected
 * clients.
 */
package com.google.android.gms.games.video;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesScreenActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Videos {
    /** One listener per client; a later registration replaces the earlier one. */
    private static final Map<GoogleApiClient, CaptureOverlayStateListener> LISTENERS = new WeakHashMap<>();

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public Videos() {
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        checkConnected(client);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        checkConnected(client);
        return GamesScreenActivity.screenIntent(client.getContext(), "Screen recording", new String[] { "Capture overlay" });
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        checkConnected(client);
        synchronized (LISTENERS) {
            LISTENERS.put(client, listener);
        }
    }

    /**
     * Test hook: the capture overlay changes to overlayState, and each listener whose client is
     * connected hears it on the calling thread.
     */
    public static void changeCaptureOverlayState(int overlayState) {
        List<CaptureOverlayStateListener> listeners = new ArrayList<>();
        synchronized (LISTENERS) {
            for (Map.Entry<GoogleApiClient, CaptureOverlayStateListener> entry : LISTENERS.entrySet()) {
                if (entry.getKey().isConnected()) {
                    listeners.add(entry.getValue());
                }
            }
        }
        for (CaptureOverlayStateListener listener : listeners) {
            listener.onCaptureOverlayStateChanged(overlayState);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games.");
        }
    }
}
