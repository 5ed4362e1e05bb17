/*
 * Fragment that ties a CameraView's camera to its own lifecycle: onResume opens the camera and
 * onPause releases it, and both steps are skipped while no view is set.
 */
package com.camera;

import android.support.v4.app.Fragment;

/**
 * Fragment around a CameraView: the camera is opened while the fragment is resumed.
 */
public class CameraFragment extends Fragment {

    protected CameraView cameraView;
    protected CameraHost host;

    @Override
    public void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the fragment finishes pausing.
        if (cameraView != null) {
            cameraView.onPause();
        }
        super.onPause();
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }
}
