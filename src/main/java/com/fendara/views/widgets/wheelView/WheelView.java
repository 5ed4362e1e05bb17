/*
 * Shows visibleItems rows from a WheelViewAdapter as a vertical LinearLayout, centred on
 * currentItem and rebuilt from scratch by rebuild whenever the item, row count, cyclic mode or
 * adapter changes. A drag is taken over by onInterceptTouchEvent once it passes the touch slop.
 * onTouchEvent then turns each whole row height of vertical travel into a setCurrentItem call.
 * setCurrentItem wraps or clamps the index, rebuilds the rows and then calls the change listeners.
 * A tap on a real row calls the click listeners, and dispatchDraw lays the optional shadows over
 * the rows above and below the middle one.
 */
package com.fendara.views.widgets.wheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.fendara.R;
import com.fendara.views.widgets.wheelView.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the current item sits in the middle row, a drag moves
 * it by one item per row height, and a tap on a row tells the clicking listeners.
 */
public class WheelView extends LinearLayout {

    /**
     * Called by setCurrentItem with the old and new index, in the order added; a listener added
     * twice is called twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    /**
     * Pixels a move must exceed, measured from the DOWN point, before onInterceptTouchEvent takes
     * the gesture away from the rows.
     */
    private final int touchSlop;
    private WheelViewAdapter adapter;
    /**
     * The middle row is visibleItems / 2, so with the default 5 there are two rows above the
     * current item and two below.
     */
    private int visibleItems = 5;
    /**
     * Set only by setCurrentItem, which brings it into the range of the adapter at that moment;
     * setViewAdapter leaves it as it is.
     */
    private int currentItem;
    private boolean cyclic;
    private boolean drawShadows;
    private GradientDrawable topShadow, bottomShadow;
    /**
     * Finger y at the point the last row step was counted: set on DOWN, then moved by whole rows
     * only, so a leftover part of a row carries over to the next event.
     */
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setVisibleItems(int count) {
        // Only the rows are rebuilt; currentItem and the listeners are untouched.
        visibleItems = count;
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        // No rows change, so a redraw is enough for dispatchDraw to add or drop the shadows.
        invalidate();
    }

    /**
     * The shadows fade from start (at the edge) through middle to end (next to the middle row).
     */
    public void setShadowColor(int start, int middle, int end) {
        // Both shadows share one colour order; BOTTOM_TOP puts start at the bottom edge, so the
        // bottom shadow mirrors the top one.
        int[] colors = {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        rebuild();
    }

    /**
     * An index out of range wraps round on a cyclic wheel and stops at the ends otherwise.
     */
    public void setCurrentItem(int index) {
        // With no adapter or no items, nothing changes and no listener is called.
        int count = adapter != null ? adapter.getItemsCount() : 0;
        if (count == 0) {
            return;
        }
        // Java's % keeps the sign of the dividend, hence the second + count and % count: with
        // count 10, a cyclic -1 gives (-1 + 10) % 10 = 9 and 12 gives 2. Without cycling, -1
        // clamps to 0 and 12 clamps to 9.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
        // An index that wraps or clamps to the current one causes no rebuild and no event.
        if (index != currentItem) {
            int old = currentItem;
            // currentItem is set before rebuild so the new rows centre on it, and listeners run
            // only once the rows are in place.
            currentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private void rebuild() {
        // Every row is dropped and made again on each call; the adapter always gets a null
        // convertView, so no row is reused.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        for (int row = 0; row < visibleItems; row++) {
            // With currentItem 0 and 5 rows the indices run -2 to 2; on a non-cyclic wheel the
            // first two rows are out of range and become empty rows.
            int index = currentItem - visibleItems / 2 + row;
            // The count > 0 check keeps the modulo from dividing by zero when the adapter is
            // empty.
            if (cyclic && count > 0) {
                index = (index % count + count) % count;
            }
            View view;
            if (index >= 0 && index < count) {
                view = adapter.getItem(index, null, this);
                // The row's item is captured here, but currentItem is read at click time. On a
                // cyclic wheel with fewer items than rows, one item can fill several rows, and
                // every one of those rows reports it as current.
                final int item = index;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(WheelView.this, item, item == currentItem);
                        }
                    }
                });
            } else {
                // Rows past the ends, and every row of an empty adapter, get a text-less view with
                // no click listener.
                view = adapter.getEmptyItem(null, this);
            }
            // Only the middle row gets the highlight background.
            if (row == visibleItems / 2) {
                view.setBackgroundResource(R.color.pink);
            }
            // Rows take their own height; onTouchEvent uses the first row's height as the step for
            // every row.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Returns false for DOWN and for short moves, so taps stay with the rows and reach their click
     * listeners. Once a MOVE strays more than touchSlop from the DOWN point, the rest of the
     * gesture comes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the drag was intercepted, this view never sees the DOWN, so lastY comes from
        // onInterceptTouchEvent instead.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        // Before layout, or with no rows, the height is 0 and drags are ignored, which also avoids
        // dividing by zero.
        int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && rowHeight > 0) {
            // The cast truncates toward zero. With rowHeight 100, lastY 500 and the finger at 330,
            // (500 - 330) / 100 = 1.7 gives 1 row forward, and lastY becomes 400. A drag up moves
            // to later items.
            int rows = (int) ((lastY - event.getY()) / rowHeight);
            if (rows != 0) {
                lastY -= rows * rowHeight;
                // lastY moves even when a non-cyclic wheel is clamped at an end, so dragging
                // further there does not build up steps.
                setCurrentItem(currentItem + rows);
            }
        }
        // Claims every event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the shadows lie over them.
        super.dispatchDraw(canvas);
        // setDrawShadows alone draws nothing until setShadowColor has made the drawables.
        if (drawShadows && topShadow != null) {
            // Integer division runs first: a 500 px wheel with 5 rows gives 500 / 5 = 100, times 2
            // rows, for a 200 px shadow at each end.
            int height = getHeight() / visibleItems * (visibleItems / 2);
            topShadow.setBounds(0, 0, getWidth(), height);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - height, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }
}
