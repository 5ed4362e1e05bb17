/*
 * Draws a full grey rim and, over it, a red arc from the top whose sweep is the stored progress
 * times 360 degrees. setProgress stores the value and requests a redraw.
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
 * A ring filled clockwise with the progress, from 0 to 1.
 */
public class ProgressMaterialWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress = 0f;

    public ProgressMaterialWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(getResources().getColor(R.color.ring_grey_drawable_progress));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(getResources().getColor(R.color.red_gossip));
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..1: 1.3 becomes 1 and -0.2 becomes 0, while 0.25 draws a
        // 90-degree arc.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        // Both arcs share bounds inset by a full stroke width, so the bar lies exactly over the
        // rim.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress * 360, false, barPaint);
    }
}
