/*
 * Checks how ContactsService loads contacts from a test ContactsProvider, whose static clear and
 * addContact fill the data. Loading runs on AsyncTask's serial executor, so afterTasks() waits by
 * queuing an empty task behind everything already queued. The tests seed the provider, start the
 * game or call init again, wait, and then read the service's static accessors. A provider subclass
 * blocks one query midway, to observe the service's state while a load is still in progress.
 */
package com.gallador.cocoskit.services.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;
import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {
    /** Loads the contacts again through the registered service and waits for its task. */
    static void load() throws Exception {
        Game.start();
        // init is called again after the start so that the load reads the contacts seeded by the
        // test.
        ServicesManager.getInstance().getService(ContactsService.class).init();
        afterTasks();
    }

    /** Waits for the tasks queued so far. */
    static void afterTasks() throws Exception {
        // The executor is serial, so once this empty task has run, every task queued before it has
        // finished. get() throws after 10 seconds instead of hanging.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void initLoadsContactsWithAnEmailSortedByNameIgnoringCaseOncePerName() throws Exception {
        ContactsProvider.clear();
        ContactsProvider.addContact("Zoe Quinn", "zoe@example.com");
        ContactsProvider.addContact("Ann Lee", "ann@example.com", "ann@work.example.com");
        ContactsProvider.addContact("bob", "bob@example.com");
        ContactsProvider.addContact("No Mail");
        ContactsProvider.addContact("Ann Lee", "ann.lee@example.com");
        // Five contacts were added. "No Mail" has no e-mail, and the second "Ann Lee" repeats a
        // name, so three remain. A case-insensitive sort puts "bob" between Ann and Zoe.
        load();

        assertTrue(ContactsService.hasLoadedContacts());
        assertEquals(3, ContactsService.getContactListSize());
        assertEquals("Ann Lee", ContactsService.getContactNameByIndex(0));
        assertEquals("Ann", ContactsService.getContactFirstNameByIndex(0));
        assertEquals("Lee", ContactsService.getContactLastNameByIndex(0));
        // Of Ann Lee's two addresses, the first one is kept.
        assertEquals("ann@example.com", ContactsService.getContactEmailbyIndex(0));
        assertEquals("bob", ContactsService.getContactNameByIndex(1));
        // A one-word name yields an empty last name.
        assertEquals("", ContactsService.getContactLastNameByIndex(1));
        assertEquals("Zoe Quinn", ContactsService.getContactNameByIndex(2));
        assertEquals("zoe@example.com", ContactsService.getContactEmailbyIndex(2));
    }

    @Test
    public void withoutContactsNoneAreLoaded() throws Exception {
        ContactsProvider.clear();
        ContactsProvider.addContact("No Mail");
        load();

        assertFalse(ContactsService.hasLoadedContacts());
        assertEquals(0, ContactsService.getContactListSize());
    }

    /** The contacts provider, holding the e-mail query of contact 2 until the test lets it go. */
    public static class HeldProvider extends ContactsProvider {
        /**
         * Once counted down, these latches stay open, so only the first matching query is held and
         * later ones pass straight through.
         */
        static final CountDownLatch reached = new CountDownLatch(1);
        static final CountDownLatch go = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A query whose first selection argument is "2" is held: it signals that it has been
            // reached, then waits up to 10 seconds for the release before delegating to the real
            // query.
            if (selectionArgs != null && selectionArgs[0].equals("2")) {
                reached.countDown();
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void contactsShowAsLoadedOnlyOnceAllAreReadAndSorted() throws Exception {
        ContactsProvider.clear();
        ContactsProvider.addContact("Zoe Quinn", "zoe@example.com");
        ContactsProvider.addContact("Ann Lee", "ann@example.com");
        Game.start();
        // The load started by Game.start() runs against the plain provider and is drained here,
        // before the held provider replaces it under the contacts authority.
        afterTasks();
        Robolectric.setupContentProvider(HeldProvider.class, ContactsContract.AUTHORITY);
        ServicesManager.getInstance().getService(ContactsService.class).init();

        assertTrue(HeldProvider.reached.await(10, TimeUnit.SECONDS));
        // The earlier load had already finished, yet the service reports not loaded while the
        // reload is blocked, so the flag stays off until a load completes.
        assertFalse(ContactsService.hasLoadedContacts());
        HeldProvider.go.countDown();
        afterTasks();
        assertEquals(2, ContactsService.getContactListSize());
        assertEquals("Ann Lee", ContactsService.getContactNameByIndex(0));
    }
}
