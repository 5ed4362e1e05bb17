/*
 * A lazily created shared instance carries the gossip's text, image and video from one creation
 * screen to a later one. Nothing here clears the fields, so each keeps its value until it is set
 * again.
 */
package com.fendara.managers;

import java.io.File;

/**
 * The gossip being made, handed from one creation screen to the next: its text and its media.
 */
public class CreateGossipManager {

    private static CreateGossipManager instance;

    private String gossipText;
    private File imageFile;
    private File videoFile;

    /**
     * The instance is made on the first call and reused on every later one.
     */
    public static CreateGossipManager getInstance() {
        if (instance == null) {
            instance = new CreateGossipManager();
        }
        return instance;
    }

    public String getGossipText() {
        return gossipText;
    }

    public void setGossipText(String gossipText) {
        this.gossipText = gossipText;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
    }
}
