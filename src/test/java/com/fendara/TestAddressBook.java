/*
 * Serves device contacts to code that queries ContactsContract in tests. install stores {name,
 * number} pairs and registers this provider under the contacts authority, and query builds a
 * cursor from them for whatever columns are asked. Insert, update and delete change nothing.
 */
package com.fendara;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's address book in tests: one mobile number per contact, read through ContactsContract.
 */
public class TestAddressBook extends ContentProvider {

    /**
     * Shared by all queries and replaced whole by install; it is empty until then, so queries
     * return no rows.
     */
    static String[][] people = {};

    /** Puts the contacts, as {name, number} pairs, in the address book. */
    public static void install(String[]... contacts) {
        people = contacts;
        Robolectric.setupContentProvider(TestAddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Phone rows carry the id under CONTACT_ID and contact rows under _ID, both set to the
        // 1-based index, so the first pair has id 1 in both and phones join to their contacts.
        boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
        for (int i = 0; i < people.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put(phones ? Phone.CONTACT_ID : ContactsContract.Contacts._ID, String.valueOf(i + 1));
            row.put(ContactsContract.Contacts.DISPLAY_NAME, people[i][0]);
            row.put(Phone.NUMBER, people[i][1]);
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
            // Only the projected columns are filled, in projection order, and any requested column
            // not in the row map gets null.
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
