package com.alledex.photolibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands pictures to the other apps that work on them.
 */
public class EventsManager {

    /**
     * Opens the system's crop activity on the picture (a content URI).
     */
    public static void startPhotoCropper(Activity activity, String pictureUrl, boolean isCrop) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.parse(pictureUrl), "image/*");
        intent.putExtra("crop", String.valueOf(isCrop));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
