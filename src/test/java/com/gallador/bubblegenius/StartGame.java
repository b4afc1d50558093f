/*
 * A runnable start of the game rather than an assertion test. It builds BubblesActivity through
 * create, start, resume and visible, lets the loopers settle, and renders the decor view into a
 * PNG at target/start.png. It then prints the activity's class and display name, each listed
 * service that ServicesManager holds, and the picture's path. NATIVE graphics mode makes the
 * canvas draw real pixels, so the picture shows actual content.
 */
package com.gallador.bubblegenius;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.android.providers.contacts.ContactsProvider;
import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.contacts.ContactsService;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.netgameskit.external.adjust.AdjustTrackingService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: the launcher activity through create, start and resume under
 * Robolectric, a picture of its window in target/start.png, and the services that started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void start() throws Exception {
        // The provider is registered before the activity is built, as in the other tests.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BubblesActivity activity = Robolectric.buildActivity(BubblesActivity.class).create().start().resume().visible().get();
        // The main looper attaches the window, the engine's GL thread draws the first frame, and
        // the main looper then takes the splash down.
        Game.idle();

        View window = activity.getWindow().getDecorView();
        // The size comes from the decor view after layout. If the window had never been laid out,
        // its width or height would be zero and Bitmap.createBitmap would throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative, so it resolves against the test's working directory. The target
        // directory must already exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getAppDisplayName() + ")");
        // Only these classes are looked up. A registered service of any other class is not
        // printed, and a listed class that was not registered is silently skipped.
        List<Class<? extends Service>> known = Arrays.asList(AdjustTrackingService.class, FacebookService.class,
                S3InterfaceService.class, GooglePlayGamesService.class, GooglePlayBillingService.class,
                GoogleAnalyticsService.class, ContactsService.class);
        for (Class<? extends Service> serviceClass : known) {
            if (ServicesManager.getInstance().getService(serviceClass) != null) {
                System.out.println("Service started: " + serviceClass.getSimpleName());
            }
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }
}
