/*
 * Draws a count centred in the view and, unless hidden, a clockwise arc from the top that fills
 * one tenth of a circle per unit of the count. setProgress and setProgressVisible each store their
 * value and request a redraw, and onDraw reads both.
 */
package com.fendara.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fendara.R;

/**
 * A number in a circle: the seconds left (out of 10) with a ring showing them, or, with the ring
 * hidden, any count (e.g. how many watched a gossip).
 */
public class CounterView extends View {

    private static final int MAX = 10;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private boolean progressVisible = true;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(getResources().getColor(R.color.red_gossip));
        textPaint.setColor(getResources().getColor(R.color.color_white));
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc's bounds are inset by a full stroke width on each side, so the stroke stays
        // clear of the view's edges.
        float inset = ringPaint.getStrokeWidth();
        if (progressVisible) {
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // The sweep stops at a full circle: a count of 4 sweeps 144 degrees, and 15 is treated
            // as 10, though the text still shows 15.
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, MAX) / MAX, false, ringPaint);
        }
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, y, textPaint);
    }
}
