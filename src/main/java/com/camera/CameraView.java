/*
 * Camera preview view over android.hardware.Camera and MediaRecorder. onResume opens the first
 * camera facing the chosen way and starts the preview once both the camera and the surface exist;
 * onPause releases the recorder and the camera. Pictures and recordings are taken from the open
 * camera and their results are passed to a CameraHost, so setHost must come before recording.
 */
package com.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview. The back camera (or the front one after switchCamera) is open between onResume
 * and onPause; pictures and recordings go to the CameraHost.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    /**
     * Set while the surface exists; the preview starts only when this flag is set and a camera is
     * open.
     */
    private boolean surfaceReady;
    private CameraHost host;
    private boolean portrait;
    private boolean useFront;
    /**
     * Stays -1 when no camera faces the wanted way, and the camera then stays null.
     */
    private int cameraId = -1;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    public void lockToPortrait(boolean lock) {
        portrait = lock;
    }

    public void onResume() {
        cameraId = findCamera(useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (cameraId < 0) {
            return;
        }
        camera = Camera.open(cameraId);
        if (portrait) {
            Camera.CameraInfo info = cameraInfo();
            // For the front camera the angle is mirrored: orientation 270 gives 90, and 0 gives 0
            // because the modulo keeps 360 out of range.
            camera.setDisplayOrientation(useFront ? (360 - info.orientation) % 360 : info.orientation);
        }
        startPreview();
    }

    public void onPause() {
        // An active recorder is released without being stopped, and the host is not told.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated, so whichever of the two comes second
        // starts the preview.
        if (camera != null && surfaceReady) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera is kept open; a new surface restarts the preview through surfaceCreated.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first camera with that facing, or -1 if there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /** The rotation that shows a picture or video upright in portrait, 0 when not locked. */
    private int rotation() {
        return portrait ? cameraInfo().orientation : 0;
    }

    public boolean checkCameraFrontIfExist() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public void switchCamera() {
        // Ignored while recording. Otherwise the camera is closed and the other facing is opened;
        // if no camera faces that way, no camera is left open.
        if (recorder == null) {
            onPause();
            useFront = !useFront;
            onResume();
        }
    }

    public String getFlashMode() {
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    public void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Modes the camera does not list are ignored without notice.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /** The torch is what the app turns on. */
    public boolean isFlashSupported() {
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void takePicture(final PictureTransaction xact) {
        if (camera == null) {
            // With no camera, the host is told at once and gets null bytes.
            xact.host.saveImage(xact, null);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(xact.jpegQuality);
        if (xact.lockToPreviewOrientation) {
            parameters.setRotation(rotation());
        }
        camera.setParameters(parameters);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                // The camera stops its preview after taking a picture, so the preview is restarted
                // unless the transaction is single-shot.
                if (!xact.singleShot && camera != null) {
                    camera.startPreview();
                }
                xact.host.saveImage(xact, data);
            }
        });
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void record() throws Exception {
        if (camera == null) {
            throw new IOException("no camera");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        recorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can use it. The sources are set before
        // the output format, and the encoders after it, as MediaRecorder requires.
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(size.width, size.height);
        // Uses the same rotation as pictures, so the video plays upright when the view is locked
        // to portrait.
        recorder.setOrientationHint(rotation());
        videoFile = host.configureRecorder(recorder);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure the recorder is freed and the camera is locked back, so isRecording is
            // false and the camera is usable before the exception propagates.
            recorder.release();
            recorder = null;
            camera.lock();
            throw e;
        }
        host.onRecordStarted();
    }

    public void stopRecording() throws IOException {
        if (recorder == null) {
            return;
        }
        MediaRecorder stopped = recorder;
        // Cleared before stop, so isRecording is false even when stop throws.
        recorder = null;
        File video = videoFile;
        try {
            stopped.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame was recorded.
            video = null;
        } finally {
            stopped.release();
        }
        // Takes the camera back from the finished recorder before the host gets the file, or null.
        camera.reconnect();
        host.onRecordStopped(video);
    }
}
