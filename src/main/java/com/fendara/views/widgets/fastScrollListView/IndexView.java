/*
 * A vertical strip of 27 equally tall labels, '#' then A to Z, that serves as a fast-scroll index
 * for a StickyListHeadersListView. init builds the labels and installs a touch listener that turns
 * the finger's height into a label index. It then smooth-scrolls the list to the first row whose
 * header id equals that letter, or to the top for '#'. Until init is called, the strip has no
 * labels and no touch handling.
 */
package com.fendara.views.widgets.fastScrollListView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendara.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class IndexView extends LinearLayout {

    private Typeface typeface;

    public IndexView(Context context) {
        super(context);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(final StickyListHeadersListView stickyListHeadersListView) {
        setOrientation(LinearLayout.VERTICAL);
        // Loaded before the labels are created, because addTextView reads this field.
        typeface = TypefaceUtils.load(getContext().getAssets(), getContext().getString(R.string.FontDisplayProItalic));

        addTextView('#');

        for (int i = 0; i < 26; i++) {
            addTextView((char) ('A' + i));
        }

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(1500);
        animation.setFillAfter(true);

        // Read once, so the list needs its adapter before init, and a later replacement is not
        // seen by the listener.
        final StickyListHeadersAdapter listAdapter = stickyListHeadersListView.getAdapter();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Truncating 27 * y / height picks the label; for example, height 540 and
                        // y 100 give 5, which maps to 'E'. A slightly negative y truncates to 0
                        // and lands on '#', while y at or below the bottom gives 27 or more and
                        // scrolls to the top.
                        int headerId = (int) (27 * event.getY() / v.getHeight());
                        int position = -1;
                        if (headerId >= 0 && headerId <= 26) {
                            if (headerId == 0) {
                                position = 0;
                            } else {
                                char val = (char) ('A' + (headerId - 1));
                                position = searchPosition(listAdapter, val);
                            }
                            // -1 means no row carries this letter, so the list stays where it is.
                            if (position != -1) {
                                stickyListHeadersListView.smoothScrollToPosition(position);
                            }
                        } else {
                            stickyListHeadersListView.smoothScrollToPosition(0);
                        }
                        // Consuming DOWN and MOVE keeps the rest of the gesture's move events
                        // coming to this listener.
                        return true;
                }
                return false;
            }
        });
    }

    private void addTextView(char val) {
        TextView tv = new TextView(getContext());
        tv.setText(String.valueOf(val));
        tv.setTextColor(getResources().getColor(R.color.red_gossip));
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(typeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Zero height with weight 1 splits the strip evenly among the 27 labels, which the 27 * y
        // / height mapping relies on.
        LayoutParams lllp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lllp.weight = 1;
        addView(tv, lllp);
    }

    /**
     * Linear scan for the first position whose header id equals the letter exactly; returns -1
     * when none does.
     */
    private int searchPosition(StickyListHeadersAdapter listAdapter, char val) {
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (val == listAdapter.getHeaderId(i)) {
                return i;
            }
        }

        return -1;
    }

}
