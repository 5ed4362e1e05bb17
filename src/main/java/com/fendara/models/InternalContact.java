package com.fendara.models;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.calroto.atlas.AtlasUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contact entry for list filtering and sorting; name must be non-null for both.
 */
public class InternalContact extends ListFilter implements AtlasUtils.Participant, Comparable<InternalContact> {

    public int uniqueID;
    public String id;
    public String name = "";

    public ArrayList<InternalContactPhone> numbers;

    public InternalContact(int uniqueID, String id, String name) {
        this.uniqueID = uniqueID;
        this.id = id;
        this.name = name;

        this.numbers = new ArrayList<>();
    }

    public void addNumber(String number, String type) {
        this.numbers.add(new InternalContactPhone(number, type));
    }

    public int getTotalNumberOfPhones() {
        return this.numbers.size();
    }

    @Override
    public boolean filterThisListItem(String prefix) {
        Log.e("reppp","name: "+this.name);
        Log.e("reppp","prefix: "+prefix);
        // Case-insensitive prefix match in the default locale, e.g. "an" matches "Anna".
        return this.name.toLowerCase(Locale.getDefault()).startsWith(prefix.toLowerCase(Locale.getDefault()));
    }

    @Override
    public String toString() {
        return "InternalContact{" +
                "uniqueID:" + uniqueID +
                ", id:'" + id + '\'' +
                ", name:'" + name + '\'' +
                ", numbers:" + numbers +
                '}';
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Drawable getAvatarDrawable() {
        // No avatar is supplied for these contacts.
        return null;
    }

    /**
     * Orders by lowercased name, so contacts with equal names compare as 0 even if their ids
     * differ.
     */
    @Override
    public int compareTo(InternalContact contact) {
        String nameLowerCase=this.name.toLowerCase();
        String nameOLowerCase=contact.name.toLowerCase();

        return nameLowerCase.compareTo(nameOLowerCase);
    }
}
