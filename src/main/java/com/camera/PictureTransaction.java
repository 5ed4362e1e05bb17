package com.camera;

/**
 * How one picture is taken. The picture is kept as JPEG bytes.
 */
public class PictureTransaction {

    final CameraHost host;
    int jpegQuality = 80;
    boolean lockToPreviewOrientation = false;
    boolean singleShot = false;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    /** No bitmap is made: the bytes are what is kept. */
    public PictureTransaction needBitmap(boolean needBitmap) {
        return this;
    }

    /** The JPEG bytes are always kept. */
    public PictureTransaction needByteArray(boolean needByteArray) {
        return this;
    }

    public PictureTransaction jpegQuality(int quality) {
        jpegQuality = quality;
        return this;
    }

    /** The picture is turned the way the preview shows it. */
    public PictureTransaction lockCameraToPreviewOrientation(boolean lock) {
        lockToPreviewOrientation = lock;
        return this;
    }

    /** In single-shot mode the preview is not restarted after the picture. */
    public PictureTransaction useSingleShotMode(boolean singleShot) {
        this.singleShot = singleShot;
        return this;
    }

    /** Front-camera pictures are kept as the sensor gives them, never mirrored. */
    public PictureTransaction mirrorFFC(boolean mirror) {
        return this;
    }
}
