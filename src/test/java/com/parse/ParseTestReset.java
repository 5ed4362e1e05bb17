package com.parse;

/**
 * Reaches the package-private Parse.destroy(): Parse may be initialised once per class loader, and
 * Robolectric makes a new Application for every test in the same one.
 */
public final class ParseTestReset {

    public static void resetIfInitialized() {
        if (Parse.isInitialized()) {
            Parse.destroy();
        }
    }
}
