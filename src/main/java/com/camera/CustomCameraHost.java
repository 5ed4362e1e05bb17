package com.camera;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's camera host: pictures are written to the cache and recordings last at most
 * MAX_VIDEO_DURATION ms; the results go to the CameraRecordListener and the recorder's info
 * (e.g. the maximum duration reached) to the OnInfoListener.
 */
public class CustomCameraHost implements CameraHost {

    public static final int MAX_VIDEO_DURATION = 10 * 1000;

    private CameraRecordListener cameraRecordListener;
    private MediaRecorder.OnInfoListener onInfoListener;

    /**
     * The files go to the app's cache (FileCacheUtils), so the context is not kept.
     */
    public CustomCameraHost(Context context) {
    }

    public void setOnMediaInfoListener(MediaRecorder.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setCameraRecordListener(CameraRecordListener listener) {
        cameraRecordListener = listener;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = FileCacheUtils.getInstance().getPhotoPath();
        boolean saved = false;
        if (image != null) {
            try {
                FileOutputStream out = new FileOutputStream(photo);
                try {
                    out.write(image);
                    saved = true;
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (cameraRecordListener != null) {
            if (saved) {
                cameraRecordListener.onCaptureSucceed(photo);
            } else {
                cameraRecordListener.onCaptureFailed();
            }
        }
    }

    @Override
    public File configureRecorder(MediaRecorder recorder) {
        recorder.setMaxDuration(MAX_VIDEO_DURATION);
        recorder.setOnInfoListener(onInfoListener);
        return FileCacheUtils.getInstance().getVideoPath();
    }

    @Override
    public void onRecordStarted() {
        if (cameraRecordListener != null) {
            cameraRecordListener.onBeginCaptureVideo();
        }
    }

    @Override
    public void onRecordStopped(File video) {
        if (cameraRecordListener == null) {
            return;
        }
        if (video != null) {
            cameraRecordListener.onVideoSucceed(video);
        } else {
            cameraRecordListener.onVideoFailed();
        }
    }
}
