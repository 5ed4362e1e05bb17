package com.camera;

import java.io.File;

/**
 * What became of a photo or a video taken with the camera.
 */
public interface CameraRecordListener {

    void onCaptureSucceed(File photo);

    void onCaptureFailed();

    void onBeginCaptureVideo();

    void onVideoSucceed(File video);

    void onVideoFailed();
}
