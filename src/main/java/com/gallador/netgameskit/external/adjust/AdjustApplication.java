/*
 * Application subclass that installs multidex before the base context is attached. On creation it
 * registers an AdjustTrackingService with ServicesManager, so the static lookups in that class
 * find an instance.
 */
package com.gallador.netgameskit.external.adjust;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.gallador.ogk.ServicesManager;

public class AdjustApplication extends MultiDexApplication {
    static AdjustApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AdjustApplication.instance = this;
        ServicesManager.getInstance().addService( new AdjustTrackingService() );
    }

}
