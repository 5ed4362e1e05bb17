package com.fendara.creation;

import com.fendara.TestAddressBook;
import com.fendara.applications.TestGossipApplication;

import java.util.Random;

/**
 * The device's address book: three contacts with random mobile numbers as people type them, there
 * before the app starts (the application below puts them in first).
 */
public class AddressBook {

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
            String[][] people = new String[NAMES.length][];
            for (int i = 0; i < NAMES.length; i++) {
                people[i] = new String[]{NAMES[i], PHONES[i]};
            }
            TestAddressBook.install(people);
            super.onCreate();
        }
    }
}
