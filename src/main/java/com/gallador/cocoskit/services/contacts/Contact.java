/*
 * Holds an email address and a display name split on spaces, giving first, last and rejoined full
 * name, and orders contacts by full name ignoring case.
 */
package com.gallador.cocoskit.services.contacts;

public class Contact implements Comparable<Contact>
{
    private static final String LOG_TAG = "Contact_java";

    private String       emailAddress;
    private String[]     fullName;

    private int numNames;


    public Contact(String name, String emailAddress)
    {
        this.emailAddress 	= emailAddress;
        // Split on single spaces: "Ann Marie Lee" gives three tokens; a name made only of spaces
        // gives none, and getFirstName then throws.
        this.fullName 		= name.split(" ");
        this.numNames       = this.fullName.length;
    }

    public String getEmailAddress()
    {
        return this.emailAddress;
    }

    public String getFirstName()
    {
        // First token; this is empty when the name starts with a space.
        return fullName[0];
    }

    public String getFullName()
    {
        String currentName = "";

        // Tokens are joined with single spaces, so "Ann Lee" gives "Ann Lee". Ordering uses this
        // joined form.
        for (int i = 0; i < numNames; i++)
            currentName += (i > 0 ? " " : "") + fullName[i];

        return currentName;
    }

    public String getLastName()
    {
        String currentName = "";

        // Only a name with two or more tokens has a last name, so "Cher" gives "".
        if (fullName.length > 1)
            currentName += fullName[fullName.length - 1];

        return currentName;
    }

    @Override
    public int compareTo(Contact o)
    {
        // Ignores case, while the de-duplication in ContactsService compares case-sensitively.
        return getFullName().compareToIgnoreCase(o.getFullName());
    }
};
