/*
 * Stand-in for the Crashlytics crash-report service, which can't be had here: it only logs.
 */
package com.crashlytics.android;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        android.util.Log.println(priority, tag, String.valueOf(msg));
    }
}
