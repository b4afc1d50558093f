/*
 * Loads device contacts that have email addresses on a background AsyncTask and serves them by
 * index to native callers. init resets the shared list and starts the task, so until the task
 * publishes, the size is 0 and hasLoadedContacts is false. Indices refer to the sorted,
 * de-duplicated list, so callers read the size before indexing.
 */
package com.gallador.cocoskit.services.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("unusedFunction")
public class ContactsService extends Service 
{    
    /**
     * This is null until init runs, and every accessor throws before then. It stays empty while
     * the task fills a list of its own, which takes its place once sorted and de-duplicated.
     */
    private static volatile ArrayList<Contact> myContacts;

    @SuppressWarnings("unusedFunction")
    public static String getContactEmailbyIndex(int index)
    {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        return myContacts.get(index).getEmailAddress();
    }

    @SuppressWarnings("unusedFunction")
    public static String getContactFirstNameByIndex(int index)
    {
        return myContacts.get(index).getFirstName();
    }

    @SuppressWarnings("unusedFunction")
    public static String getContactLastNameByIndex(int index)
    {
        return myContacts.get(index).getLastName();
    }

    @SuppressWarnings("unusedFunction")
    public static int getContactListSize()
    {
        return myContacts.size();
    }

    @SuppressWarnings("unusedFunction")
    public static String getContactNameByIndex(int index)
    {
        return myContacts.get(index).getFullName();
    }

    @SuppressWarnings("unusedFunction")
    public static boolean hasLoadedContacts()
    {
        // Also false when loading finished with no contacts, which looks the same as still
        // loading.
        return !myContacts.isEmpty();
    }

    @Override
    public void init()
    {
        // An earlier list is dropped, so after a second init the accessors see an empty list until
        // the new task finishes.
        myContacts = new ArrayList<Contact>();
        // The task fills a new list and publishes it when done.
        new ContactsPopulate().execute(new ArrayList<Contact>());
    }

    /**
     * Takes the list to fill as its single parameter and returns false only when none is passed.
     */
    private class ContactsPopulate extends AsyncTask<ArrayList<Contact>, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(ArrayList<Contact>... params)
        {
            if (params.length < 1)
            {
                return false;
            }

            ArrayList<Contact> contactList = params[0];

            ContentResolver cr = ActivityLocator.getActivity().getContentResolver();
            // Queries every contact row; each row then needs its own email query below.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // if there is data
            if (cur.getCount() > 0)
            {
                String lastContactName = "";

                while (cur.moveToNext())
                {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                    while (emails.moveToNext())
                    {
                        String name = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        // Skips empty addresses and any name equal to the one last added, so a
                        // contact with several emails keeps only its first, and two consecutive
                        // contacts with the same name keep one entry.
                        if (!emailAddress.isEmpty() && name.compareTo(lastContactName) != 0)
                        {
                            lastContactName = name;

                            Contact newContact = new Contact(name, emailAddress);
                            contactList.add(newContact);
                        }
                    }

                    emails.close();

                }
            }

            cur.close();

            // Sorting by full name makes equal names adjacent for the pass below.
            Collections.sort(contactList);
            // Removes each entry whose full name matches the one before it exactly; k-- re-checks
            // the same index after a removal. For example, ["Ann", "Ann", "Bo"] drops the second
            // "Ann" and then compares "Bo" with "Ann". "ann" and "Ann" both stay.
            for (int k = 0; k < contactList.size(); k++)
            {
                if (k != 0)
                {
                    String currentName = contactList.get(k).getFullName();
                    String lastName = contactList.get(k - 1).getFullName();

                    if (currentName.compareTo(lastName) == 0)
                    {
                        contactList.remove(k);
                        k--;
                    }
                }
            }
            // The volatile write publishes the finished list to the threads calling the accessors.
            myContacts = contactList;
            return true;
        }
    }
};
