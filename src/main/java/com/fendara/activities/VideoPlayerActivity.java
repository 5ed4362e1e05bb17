/*
 * Opens a video view for the URL in the intent's extra, attaches playback controls to it and
 * starts playing at once; the URL is parsed as given.
 */
package com.fendara.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fendara.R;

/**
 * Plays the video at the full URL given in the "GOSSIP_VIDEO_URL" extra.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.video_player_view);
        // The controller gives pause, play and seeking over the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("GOSSIP_VIDEO_URL")));
        videoView.start();
    }
}
