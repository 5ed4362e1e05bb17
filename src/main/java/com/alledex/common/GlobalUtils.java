/*
 * Static helper that hides the on-screen keyboard for an activity's window, using whichever view
 * has focus.
 */
package com.alledex.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class GlobalUtils {

    /**
     * Hides the soft keyboard of the focused view; nothing happens without an activity.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies this window's token, so the hide
        // request is sent anyway.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
