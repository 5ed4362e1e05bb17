package com.fendara.interfaces;

import java.io.File;

/**
 * Outcome of importing a photo or a video picked in the gallery.
 */
public interface ImportFromGalleryListener {

    void onImportVideoSucceed(File video);

    void onImportVideoFailed(String error);

    void onImportImageSucceed(File photo);

    void onImportImageFailed();
}
