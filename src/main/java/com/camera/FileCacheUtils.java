package com.camera;

import com.alledex.common.ApplicationContext;

import java.io.File;

/**
 * Where the camera and the video import put their files: in the app's cache.
 */
public class FileCacheUtils {

    private static FileCacheUtils instance;

    public static FileCacheUtils getInstance() {
        if (instance == null) {
            instance = new FileCacheUtils();
        }
        return instance;
    }

    private File directory(String name) {
        File dir = new File(ApplicationContext.getContext().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** The ffmpeg work folder. */
    public File getVideoDirectory() {
        return directory("video");
    }

    /** The video being made: recorded or re-encoded from the gallery. */
    public File getVideoPath() {
        return new File(getVideoDirectory(), "gossip-video.mp4");
    }

    /** A new picture file. */
    public File getPhotoPath() {
        return new File(directory("photo"), System.currentTimeMillis() + "-image.jpg");
    }
}
