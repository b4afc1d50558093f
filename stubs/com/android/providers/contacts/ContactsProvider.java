/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The launcher and the tests register it; it answers the contacts query and the
 * e-mail query by contact id from the rows it holds, none until a contact is added.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final List<String[]> emails = new ArrayList<>();
    private static final List<String> names = new ArrayList<>();

    /**
     * Adds one contact with the given e-mail addresses; returns its id.
     */
    public static synchronized long addContact(String name, String... addresses) {
        names.add(name);
        long id = names.size();
        for (String address : addresses) {
            emails.add(new String[]{Long.toString(id), name, address});
        }
        return id;
    }

    public static synchronized void clear() {
        names.clear();
        emails.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (int i = 0; i < names.size(); i++) {
                cursor.addRow(new Object[]{Integer.toString(i + 1), names.get(i)});
            }
            return cursor;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            for (String[] row : emails) {
                if (selectionArgs == null || row[0].equals(selectionArgs[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
