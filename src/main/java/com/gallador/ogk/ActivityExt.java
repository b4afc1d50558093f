package com.gallador.ogk;

import android.widget.RelativeLayout;

/**
 * What the game activity offers the services and the native calls beside being an Activity.
 */
public interface ActivityExt {
    String getAppDisplayName();

    int getAndroidVariant();

    RelativeLayout getBannerAdLayout();

    String getMetadata(String key);
}
