/*
 * Stand-in for Google Play services' advertising id (com.google.android.gms.ads.identifier), which
 * can't be had here: the id and the limit-ad-tracking flag are read from the device's secure
 * settings "advertising_id" and "limit_ad_tracking" (0 or absent: not limited). When the device has
 * no id yet, one is made from a random UUID and kept there, once.
 */
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String SETTING_ID = "advertising_id";
    private static final String SETTING_LIMIT = "limit_ad_tracking";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        private Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /** Declares the failures of the real client; this stand-in reads settings and throws none. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException {
        ContentResolver resolver = context.getContentResolver();
        String id;
        synchronized (AdvertisingIdClient.class) {
            id = Settings.Secure.getString(resolver, SETTING_ID);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                Settings.Secure.putString(resolver, SETTING_ID, id);
            }
        }
        boolean limited = Settings.Secure.getInt(resolver, SETTING_LIMIT, 0) != 0;
        return new Info(id, limited);
    }
}
