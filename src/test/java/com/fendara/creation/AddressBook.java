package com.fendara.creation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fendara.applications.TestGossipApplication;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The device's address book: three contacts with random mobile numbers as people type them, there
 * before the app starts (the application below registers it first).
 */
public class AddressBook extends ContentProvider {

    public static final String[] NAMES = {"Anna Lopez", "Bob Martin", "Bea Moreau"};
    public static final String[] PHONES = new String[NAMES.length];

    static {
        Random random = new Random();
        for (int i = 0; i < PHONES.length; i++) {
            PHONES[i] = String.format("+33 6 %02d %02d %02d %02d", random.nextInt(100), random.nextInt(100), random.nextInt(100), random.nextInt(100));
        }
    }

    public static class App extends TestGossipApplication {
        @Override
        public void onCreate() {
            Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
            super.onCreate();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
        for (int i = 0; i < NAMES.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put(phones ? Phone.CONTACT_ID : ContactsContract.Contacts._ID, String.valueOf(i + 1));
            row.put(ContactsContract.Contacts.DISPLAY_NAME, NAMES[i]);
            row.put(Phone.NUMBER, PHONES[i]);
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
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
