package com.fendara.views.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * A task decoding a picture in the background; the adapters only hold it by type.
 */
public abstract class BitmapWorkerTask extends AsyncTask<byte[], Void, Bitmap> {
}
