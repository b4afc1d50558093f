package com.gallador.bubblegenius;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The start of the game and the run of its loopers, as the tests share them. */
public final class Game {
    private Game() {}

    /** Registers the contacts stand-in and takes the launcher activity through setup. */
    public static ActivityController<BubblesActivity> setup() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return Robolectric.buildActivity(BubblesActivity.class).setup();
    }

    /** As {@link #setup()}, the activity alone. */
    public static BubblesActivity start() {
        return setup().get();
    }

    /** As {@link #start()}, launched with the given intent. */
    public static BubblesActivity start(Intent intent) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return Robolectric.buildActivity(BubblesActivity.class, intent).setup().get();
    }

    /**
     * Runs what is queued on every looper, twice: the main looper and the engine's GL thread hand
     * work to each other (a frame drawn on the GL thread takes the splash down on the main thread).
     */
    public static void idle() {
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
