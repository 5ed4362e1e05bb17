/*
 * Draws a pill-shaped on/off switch and flips its state on each touch-down. A touch goes through
 * onTouchEvent to setChecked, which stores the flag, notifies the registered listener and redraws.
 * onDraw then picks the track colour and the thumb side from that flag. Both constructors run
 * init, which loads the two track colours from resources and creates the shared Paint before any
 * drawing happens.
 */
package com.alledex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.fendara.R;

public class CustomToggleComponent extends View {

    protected CustomOnCheckedChangeListener listener;
    protected boolean checked;

    /**
     * Fallback width in dp, converted to pixels in onMeasure when the parent does not fix the
     * size.
     */
    protected int defaultWidth = 80; 
    protected int backgroundColorGreen; 
    protected int backgroundColorGray; 
    protected int thumbColor;

    protected Paint paint;


    private Context mContext;

    
    public CustomToggleComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public CustomToggleComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    
    
    void init() {
    	backgroundColorGreen = mContext.getResources().getColor(R.color.toggle_green);
    	backgroundColorGray = mContext.getResources().getColor(R.color.color_gray_light);
        thumbColor = Color.WHITE;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact size is taken as given; otherwise the width is 80dp and the height half the
        // width, at most the room the parent offers. At density 2 that gives 160 x 80 px.
    	int width = resolveSize(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultWidth, getResources().getDisplayMetrics())), widthMeasureSpec);
        int height = resolveSize(Math.round(width * 0.5f), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();
        // The track is inset by a tenth of the width at each side and a tenth of the height at top
        // and bottom; for a 160 x 80 px view the rect spans x 16..144 and y 8..72.
        int hMargin = w / 10;
        int vMargin = Math.round(h * 0.2f);
        RectF rect = new RectF(hMargin, vMargin/2, w-hMargin, h-vMargin/2);
        if (isChecked())
        	paint.setColor(backgroundColorGreen);
        else paint.setColor(backgroundColorGray);
        // A corner radius of twice the vertical margin is 0.4 of the height, half the 0.8-height
        // track, so the ends come out as semicircles (32 px in that example).
        canvas.drawRoundRect(rect, vMargin*2, vMargin*2, paint);

        // A radius of 0.41 of the height (33 px at height 80) is slightly more than half the track
        // height, so the thumb overhangs the track; it sits at the left inset when off and at the
        // right inset when on.
        int radius = Math.round(h * 0.41f);
        int xc = hMargin+radius;
        if (isChecked())
        	xc = w-hMargin-radius;
        paint.setColor(thumbColor);
        canvas.drawCircle(xc, h/2, radius, paint);
    }
    
    
    @Override
    public boolean performClick() {
    	return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Only the down action toggles, so one tap flips the state once; the event is still passed
    	// to the superclass afterwards.
    	if (event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		setChecked(!isChecked());
    		invalidate();
    	}
    	return super.onTouchEvent(event);
    	
    }

    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean value) {
        this.checked = value;
        // The listener is called on every setChecked, including when the value did not change.
        if (listener != null)
            listener.onCheckedChanged(this, checked);

        invalidate();
    }
    //Listener code
    public void setOnCheckedChangeListener(CustomOnCheckedChangeListener l) {
        this.listener = l;
    }
}
