/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: an
 * Open Graph object to share, its properties kept in a Bundle.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphObject {
    private final Bundle properties;

    private ShareOpenGraphObject(Bundle properties) {
        this.properties = properties;
    }

    /** The stand-in's own: the properties, as the share dialog puts them into its intent. */
    public Bundle toBundle() {
        return new Bundle(properties);
    }

    public static final class Builder {
        private final Bundle properties = new Bundle();

        public Builder putString(String key, String value) {
            properties.putString(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(new Bundle(properties));
        }
    }
}
