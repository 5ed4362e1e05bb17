/*
 * Stand-in for the Digits phone sign-in SDK, which can't be had here. The app links phones through
 * its own cloud functions, so no Digits session is ever opened and there is nothing to clear.
 */
package com.digits.sdk.android;

public class Digits {

    private static final Digits INSTANCE = new Digits();

    public static Digits getInstance() {
        return INSTANCE;
    }

    public void clearActiveSession() {
    }
}
