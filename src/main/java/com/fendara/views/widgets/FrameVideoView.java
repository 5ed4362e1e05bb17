/*
 * Plays one video URI into a TextureView it creates as its only child. setup stores the URI,
 * onResume builds a MediaPlayer and prepares it asynchronously, and onPrepared starts playback.
 * onPause and any player error release the player, so the next onResume builds a fresh one. The
 * drawing surface and the player can appear in either order: the surface is kept in a field and
 * handed to the player whenever both exist. Any listener must be set before onResume, because
 * looping is chosen when the player is built.
 */
package com.fendara.views.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Plays a local video file with a MediaPlayer on a TextureView. Without a
 * listener (the previews) the video loops.
 */
public class FrameVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Callbacks for one playback: onVideoStarted after preparation has started the player,
     * onVideoCompleted at the end, and onVideoError for a failed setDataSource or prepareAsync
     * call or a player error.
     */
    public interface MediaPlayerListener {
        void onVideoStarted();

        void onVideoCompleted();

        void onVideoError(Exception exception);
    }

    public static class Impl {
        public enum Type {TEXTURE_VIEW}
    }

    private MediaPlayerListener listener;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;

    public FrameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImpl(context, Impl.Type.TEXTURE_VIEW);
    }

    /**
     * Shows the video on a TextureView, the one kind the app asks for.
     */
    public void setImpl(Context context, Impl.Type type) {
        removeAllViews();
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                setSurface(new Surface(st));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // Returning true lets the TextureView release the SurfaceTexture itself, after the
                // player has been given a null surface.
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setup(Uri uri) {
        this.uri = uri;
    }

    /**
     * Starts playing the file given to setup, once prepared.
     */
    public void onResume() {
        // Does nothing without a URI, or while a player already exists, so repeated calls do not
        // build a second player.
        if (uri == null || mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Looping is on only when no listener is set at this moment; a listener set later does not
        // turn looping off for this player.
        mediaPlayer.setLooping(listener == null);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (final Exception e) {
            release();
            if (listener == null) {
                // With no listener to tell, the failure is thrown to the caller once the player
                // has been released.
                throw new IllegalStateException(e);
            }
            // Told after this call returns, as the player tells its own errors.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoError(e);
                }
            });
        }
    }

    /**
     * Stops playback and frees the player.
     */
    public void onPause() {
        release();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (listener != null) {
            listener.onVideoStarted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onVideoCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        if (listener != null) {
            listener.onVideoError(new Exception("Video error " + what + "/" + extra));
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }
}
