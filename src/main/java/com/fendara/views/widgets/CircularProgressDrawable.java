/*
 * Paints a round progress face in four layers over the largest circle that fits the bounds, back
 * to front: a filled disc, a full outline ring, the progress arc over that ring, then the centre
 * disc. The Builder writes each colour, width and scale straight into the one drawable it holds,
 * and create returns that same instance. setProgress asks for a redraw each time, so the face
 * follows every animated value.
 */
package com.fendara.views.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Round button face: a background disc, an outline ring, the part of the ring given by progress
 * (0..1, clockwise from the top) in the ring colour, and a centre disc scaled by the inner circle
 * scale. "progress" can be animated with an ObjectAnimator.
 */
public class CircularProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int ringWidth;
    private int outlineColor;
    private int backgroundColor;
    private int ringColor;
    private int centerColor;
    private float innerCircleScale;
    private float progress;

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
        // The ring is at most a quarter of the radius wide, and its centre line sits half a stroke
        // in so the stroke stays inside the bounds. For example, a 100 by 80 box gives radius 40,
        // a ring width of 20 is cut to 10, and the ring is drawn at radius 35.
        float stroke = Math.min(ringWidth, radius / 4f);
        float ringRadius = radius - stroke / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(outlineColor);
        canvas.drawCircle(cx, cy, ringRadius, paint);
        paint.setColor(ringColor);
        arcBounds.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        // The arc starts at -90 degrees, the top, and sweeps 360 times progress clockwise;
        // progress is not clamped here, so 0.25 gives a quarter ring.
        canvas.drawArc(arcBounds, -90f, 360f * progress, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        // The centre disc fills the space inside the ring when the scale is 1; with the numbers
        // above and a scale of 0.5, it has radius 15.
        canvas.drawCircle(cx, cy, (radius - stroke) * innerCircleScale, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final CircularProgressDrawable drawable = new CircularProgressDrawable();

        public Builder setRingWidth(int ringWidth) {
            drawable.ringWidth = ringWidth;
            return this;
        }

        public Builder setOutlineColor(int color) {
            drawable.outlineColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            drawable.backgroundColor = color;
            return this;
        }

        public Builder setRingColor(int color) {
            drawable.ringColor = color;
            return this;
        }

        public Builder setCenterColor(int color) {
            drawable.centerColor = color;
            return this;
        }

        public Builder setInnerCircleScale(float scale) {
            drawable.innerCircleScale = scale;
            return this;
        }

        public CircularProgressDrawable create() {
            return drawable;
        }
    }
}
