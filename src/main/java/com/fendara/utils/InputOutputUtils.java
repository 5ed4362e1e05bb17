/*
 * File helpers: finding the newest gallery picture, telling media files apart by the MIME type of
 * their extension, writing a bitmap to a file, choosing a cache folder and deleting a folder tree.
 */
package com.fendara.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InputOutputUtils {

    /**
     * The most recent picture of the device's media store, or null.
     */
    public static File getLastImageTaken(Context context) {
        if (context == null) {
            return null;
        }
        // Rows are sorted newest first by DATE_TAKEN, so the loop returns the most recent entry
        // that still exists.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file is gone, are skipped; the result is null when
                // none is left.
                if (path != null && new File(path).isFile()) {
                    return new File(path);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        // getFileExtensionFromUrl gives an empty extension for a name with spaces, so spaces are
        // replaced first. For example, "my clip.MP4" gives "MP4", lowercased to "mp4", with mime
        // "video/mp4".
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.replace(' ', '_'));
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static boolean isMediaFile(String path) {
        String mime = getMimeType(path);
        // A missing or unknown extension gives a null mime, and so false.
        return mime != null && (mime.startsWith("image/") || mime.startsWith("video/"));
    }

    public static boolean isVideoFile(String path) {
        String mime = getMimeType(path);
        return mime != null && mime.startsWith("video/");
    }

    /**
     * Writes the bitmap to dest; returns dest, or null on failure.
     */
    public static File saveBitmapToFile(File dest, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (dest == null || bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            // A false return from compress gives null, though the file has already been created by
            // then.
            return bitmap.compress(format, 100, out) ? dest : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static File getCacheAppDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache is null when that storage is not available, so the internal cache is
        // used instead.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public void deleteAllFiles(File file) {
        // listFiles returns null for a plain file. Children are deleted first because a folder is
        // deleted only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFiles(child);
            }
        }
        file.delete();
    }
}
