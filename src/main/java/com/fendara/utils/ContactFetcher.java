/*
 * Reads the address book in two passes. The first query builds an insertion-ordered map from
 * contact id to InternalContact. The second reads every phone row and adds its number, turned to
 * E.164, with its type label to the contact of that id. filterOnlyContactWithNumber then drops
 * contacts left without a phone.
 */
package com.fendara.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fendara.models.InternalContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the device's address book.
 */
public class ContactFetcher {

    private final Context context;

    public ContactFetcher(Context context) {
        this.context = context;
    }

    /**
     * Every contact, with its numbers in E.164 (read in the SIM's country, else the locale's, when
     * they have no country code; as stored when they can't be parsed); each gets the next id of seq.
     */
    public ArrayList<InternalContact> fetchAll(AtomicInteger seq) {
        // Keyed by contact _ID so the phone pass can find each contact; the LinkedHashMap keeps
        // the cursor's order in the result.
        LinkedHashMap<String, InternalContact> contacts = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        // Without a contacts cursor the result is empty and seq is not advanced.
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // A null display name becomes "". seq advances once per row, even for a repeated
                // id that replaces the earlier entry.
                contacts.put(cursor.getString(0), new InternalContact(seq.getAndIncrement(), cursor.getString(0), name == null ? "" : name));
            }
        } finally {
            cursor.close();
        }

        cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL}, null, null, null);
        if (cursor != null) {
            // The region is looked up once, in lower case, and may be null.
            String region = PhoneUtils.getCurrentPhoneCountryCodeNumber(context);
            try {
                while (cursor.moveToNext()) {
                    InternalContact contact = contacts.get(cursor.getString(0));
                    // Rows whose contact id is unknown or whose number is null are skipped.
                    if (contact != null && cursor.getString(1) != null) {
                        contact.addNumber(toE164(cursor.getString(1), region),
                                Phone.getTypeLabel(context.getResources(), cursor.getInt(2), cursor.getString(3)).toString());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>(contacts.values());
    }

    private static String toE164(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // For example, "06 12 34 56 78" with region "fr" gives "+33612345678". With a null
            // region, only numbers written with a leading + can be parsed.
            return util.format(util.parse(number, region == null ? null : region.toUpperCase(Locale.ENGLISH)),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // Numbers that cannot be parsed are kept as written.
            return number;
        }
    }

    public ArrayList<InternalContact> filterOnlyContactWithNumber(ArrayList<InternalContact> contacts) {
        ArrayList<InternalContact> result = new ArrayList<>();
        for (InternalContact contact : contacts) {
            if (contact.getTotalNumberOfPhones() > 0) {
                result.add(contact);
            }
        }
        return result;
    }
}
