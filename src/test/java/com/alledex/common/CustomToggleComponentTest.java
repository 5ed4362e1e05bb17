/*
 * Builds a CustomToggleComponent the way the layout inflater would, then checks four things. With
 * no size limit it measures 80 by 40 dp. It takes the size an exact or smaller at-most spec gives
 * it. Each tap flips its checked state and its track colour. The listener hears the new state.
 * touch sends a DOWN/UP pair at one point, and trackColour reads the colour the toggle paints its
 * rounded track with.
 */
package com.alledex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fendara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomToggleComponentTest {

    @Test
    public void inflatedToggleFlipsOnTouchTellsItsListenerAndShowsItsState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // As the layout inflater builds <com.alledex.common.CustomToggleComponent wrap_content />.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content").build();
        // createView with these attributes runs the constructor that inflation from XML uses, so
        // the test covers that path.
        CustomToggleComponent toggle = (CustomToggleComponent) activity.getLayoutInflater()
                .createView(CustomToggleComponent.class.getName(), null, attrs);
        screen.addView(toggle, screen.generateLayoutParams(attrs));
        final List<Boolean> told = new ArrayList<>();
        toggle.setOnCheckedChangeListener((view, checked) -> told.add(checked));

        // Zero specs are UNSPECIFIED, so the toggle reports its own preferred size; at density 2
        // that is 160 by 80 px.
        screen.measure(0, 0);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(80 * density), toggle.getMeasuredWidth());
        assertEquals(Math.round(40 * density), toggle.getMeasuredHeight());
        // a parent that gives an exact size, or less room than 80dp, gets that size
        toggle.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(200, toggle.getMeasuredWidth());
        assertEquals(100, toggle.getMeasuredHeight());
        // AT_MOST limits under 80 by 40 dp cap the size instead of the preferred one.
        toggle.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST));
        assertEquals(50, toggle.getMeasuredWidth());
        assertEquals(20, toggle.getMeasuredHeight());

        assertFalse(toggle.isChecked());
        assertEquals(activity.getResources().getColor(R.color.color_gray_light), trackColour(toggle));
        touch(toggle);
        assertTrue(toggle.isChecked());
        assertEquals(activity.getResources().getColor(R.color.toggle_green), trackColour(toggle));
        touch(toggle);
        assertFalse(toggle.isChecked());
        // One call per tap, carrying the state after the flip, in tap order.
        assertEquals(List.of(true, false), told);
    }

    private static void touch(CustomToggleComponent toggle) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart and with no MOVE between, count as a
        // tap.
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static int trackColour(CustomToggleComponent toggle) {
        final int[] colour = new int[1];
        // Records the paint colour of the last drawRoundRect call; if nothing draws a rounded
        // rect, the result stays 0.
        toggle.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                colour[0] = paint.getColor();
            }
        });
        return colour[0];
    }
}
