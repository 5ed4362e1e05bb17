/*
 * Layout that passes each touch event it receives to a linked TextViewCreationChoice child and to
 * its own single-tap detector, reporting the event as handled when either of them does. setChild
 * must be called before the first touch reaches this layout.
 */
package com.fendara.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutCreationChoice extends LinearLayout {

    private TextViewCreationChoice child;
    private GestureDetector gestureDetector;

    @SuppressLint("NewApi")
    public LinearLayoutCreationChoice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public LinearLayoutCreationChoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public LinearLayoutCreationChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LinearLayoutCreationChoice(Context context) {
        super(context);
        initView();
    }

    /**
     * Every constructor calls this, so the detector exists before any touch event arrives.
     */
    private void initView() {
        gestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean state = false;
        // child is null until setChild runs, so a touch before that throws NullPointerException.
        // The child always sees the event first, and the detector below still receives it even
        // when the child consumed it, which keeps its gesture tracking complete.
        state = child.onTouchEvent(event);

        if (gestureDetector.onTouchEvent(event)) {
            state = true;
        }

        return state;
    }

    public void setChild(TextViewCreationChoice child) {
        this.child = child;
    }

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        /**
         * The child's own detector, fed the same events, already fires this layout's click
         * listener for a confirmed single tap, so this one only takes the tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }
    }
}
