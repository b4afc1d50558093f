/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * token of the signed-in user, with the permissions granted to it.
 *
 * The current token is cached in the application's SharedPreferences, so a later start of the
 * app finds it again. The SDK finds the application by itself; this stand-in takes the
 * application context that the program's ActivityLocator holds. Without one (no activity yet),
 * the token is kept in memory only.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallador.ogk.ActivityLocator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFS_NAME = "com.facebook.AccessToken";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static AccessToken memoryToken;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /** The cached token, or null when nobody is signed in. */
    public static synchronized AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return memoryToken;
        }
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        Set<String> permissions = prefs.getStringSet(KEY_PERMISSIONS, Collections.<String>emptySet());
        return new AccessToken(token, permissions);
    }

    /** Makes token the current one and caches it; null clears it. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        memoryToken = token;
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (token == null) {
            prefs.edit().clear().apply();
        } else {
            prefs.edit()
                    .putString(KEY_TOKEN, token.token)
                    .putStringSet(KEY_PERMISSIONS, new HashSet<>(token.permissions))
                    .apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = ActivityLocator.getAppContext();
        return (context != null) ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }
}
