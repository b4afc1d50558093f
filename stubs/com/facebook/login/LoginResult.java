/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: what
 * a successful login answers, the token that it made current.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
