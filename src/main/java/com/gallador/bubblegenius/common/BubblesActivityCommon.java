/*
 * Shared game activity setup that supplies the splash layout, theme, portrait orientation and the
 * base list of services. OutplayActivity's onCreate asks for each of these through its overridable
 * hooks.
 */
package com.gallador.bubblegenius.common;

import android.os.Bundle;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.cocoskit.services.contacts.ContactsService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.ServicesManager;

public class BubblesActivityCommon extends OutplayActivity {
    @Override
    protected int getResourceForSplashScreen() {
        return R.layout.splash_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views built there are created with
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startServices() {
        // OutplayActivity calls this once per process, guarded by its static hasStartedServices
        // flag; subclasses call super first so these four come ahead of their own.
        ServicesManager servicesManager = ServicesManager.getInstance();

        servicesManager.addService(new FacebookService());
        servicesManager.addService(new S3InterfaceService());
        servicesManager.addService(new GoogleAnalyticsService());
        servicesManager.addService(new ContactsService());
    }

    @Override
    protected int getOrientation() {
        // OutplayActivity compares this with ORIENTATION_LANDSCAPE, so portrait leads to
        // fixOrientation(false).
        return ORIENTATION_PORTRAIT;
    }
}
