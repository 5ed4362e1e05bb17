/*
 * Drawable that loops a Movie, timing frames from its own creation. Each draw picks the frame for
 * the elapsed time, draws it at the bounds' top-left and invalidates itself, so it keeps
 * redrawing.
 */
package com.calroto.atlas.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Plays an animated image over and over, from when it is made.
 */
public class GIFDrawable extends Drawable {

    private final Movie movie;
    private final long start = SystemClock.uptimeMillis();

    public GIFDrawable(Movie movie) {
        this.movie = movie;
    }

    @Override
    public void draw(Canvas canvas) {
        int duration = movie.duration();
        // Elapsed time wraps by the duration: 2500 ms into a 1000 ms movie shows the frame at 500.
        // A zero duration always shows frame 0.
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
        movie.draw(canvas, getBounds().left, getBounds().top);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
