package com.camera;

import android.media.MediaRecorder;

import java.io.File;

/**
 * What a CameraView hands its pictures and recordings to.
 */
public interface CameraHost {

    /** Called with the JPEG bytes of a picture, or null when it could not be taken. */
    void saveImage(PictureTransaction xact, byte[] image);

    /** Where the next recording goes; the recorder's limits and listeners are set here. */
    File configureRecorder(MediaRecorder recorder);

    void onRecordStarted();

    /** Called with the recorded file, or null when the recording failed. */
    void onRecordStopped(File video);
}
