/*
 * Stand-in for the FairBid ad SDK's user info (com.fyber.fairbid.user.UserInfo), which the served
 * release lacks in this shape: the GDPR consent is kept in the app's SharedPreferences, file
 * "fairbid_user_info", boolean key "gdpr_consent".
 */
package com.fyber.fairbid.user;

import android.content.Context;

public class UserInfo {
    static final String PREFERENCES_NAME = "fairbid_user_info";
    static final String KEY_GDPR_CONSENT = "gdpr_consent";

    public static void setGdprConsent(boolean consent, Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_GDPR_CONSENT, consent)
                .apply();
    }
}
