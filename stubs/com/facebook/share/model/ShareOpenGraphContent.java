/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * content of a share dialog, an Open Graph action and the name of its property to preview.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphContent {
    /** Keys of toBundle. */
    public static final String KEY_PREVIEW_PROPERTY_NAME = "preview_property_name";
    public static final String KEY_ACTION = "action";

    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(String previewPropertyName, ShareOpenGraphAction action) {
        this.previewPropertyName = previewPropertyName;
        this.action = action;
    }

    /** The stand-in's own: the content, as the share dialog puts it into its intent. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PREVIEW_PROPERTY_NAME, previewPropertyName);
        if (action != null) {
            bundle.putBundle(KEY_ACTION, action.toBundle());
        }
        return bundle;
    }

    public static final class Builder {
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(previewPropertyName, action);
        }
    }
}
