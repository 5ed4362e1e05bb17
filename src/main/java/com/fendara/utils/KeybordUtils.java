/*
 * Hides the soft keyboard of the activity through GlobalUtils.
 */
package com.fendara.utils;

import android.app.Activity;

import com.alledex.common.GlobalUtils;

public class KeybordUtils {

    public static void hideKeyboard(Activity activity) {
        GlobalUtils.hideKeyboard(activity);
    }
}
