package com.fendara.views.helpers;

import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * The largest power of two that keeps the decoded picture at least as big as asked, from the
     * bounds read into options.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
