/*
 * Animates a number in the text by posting a tick on the view's message queue. start shows the
 * start value and schedules the tick; each tick adds the increment, redraws, and schedules itself
 * again until the end value is reached. Attaching to a window starts the count when autoStart is
 * on, and detaching removes any pending tick.
 */
package com.fendara.views.widgets.textCounter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendara.views.widgets.textCounter.formatters.TimeMillisecondsFormatter;

/**
 * TextView that counts from a start value to an end value, adding the increment every time
 * interval (ms) and showing the value in the form its counter type gives.
 */
public class TextCounterView extends TextView {

    private boolean autoStart = true;
    private float startValue;
    private float endValue;
    private float increment = 1f;
    private long timeInterval = 5;
    private float value;
    private Formatter formatter = new Formatter() {
        @Override
        public String format(String prefix, String suffix, float number) {
            // The default form drops the fraction by casting, so 2.9 shows as 2 and -2.9 as -2.
            return prefix + (int) number + suffix;
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            value += increment;
            // The end test follows the sign of the increment, and an overshoot is clamped so the
            // last value shown is exactly the end: counting from 0 to 10 by 3 shows 0, 3, 6, 9,
            // 10.
            boolean done = increment >= 0 ? value >= endValue : value <= endValue;
            if (done) {
                value = endValue;
            }
            show();
            if (!done) {
                postDelayed(this, timeInterval);
            }
        }
    };

    public TextCounterView(Context context) {
        super(context);
    }

    public TextCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public void setCounterType(CounterType type) {
        if (type == CounterType.TIME_MILLISECONDS) {
            formatter = new TimeMillisecondsFormatter();
        }
    }

    public void setIncrement(float increment) {
        this.increment = increment;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void start() {
        // Any pending tick is removed first, so a restart does not leave two ticks running.
        removeCallbacks(tick);
        value = startValue;
        show();
        postDelayed(tick, timeInterval);
    }

    public void stop() {
        removeCallbacks(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoStart) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private void show() {
        setText(formatter.format("", "", value));
    }
}
