/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: an
 * Open Graph action to share, its properties (strings and objects) kept in a Bundle.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphAction {
    private final Bundle properties;

    private ShareOpenGraphAction(Bundle properties) {
        this.properties = properties;
    }

    /** The stand-in's own: the properties, an object as a nested Bundle. */
    public Bundle toBundle() {
        return new Bundle(properties);
    }

    public static final class Builder {
        private final Bundle properties = new Bundle();

        public Builder putString(String key, String value) {
            properties.putString(key, value);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            properties.putBundle(key, object.toBundle());
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(new Bundle(properties));
        }
    }
}
