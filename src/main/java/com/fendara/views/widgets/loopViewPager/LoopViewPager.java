/*
 * Lets a pager swipe round in a circle by showing the real adapter's pages ROUNDS times in a row
 * and mapping each shown position back with modulo the real count. setAdapter starts the pager on
 * a copy of page 0 in the middle, leaving many pages in either direction. getCurrentItem reports
 * the real position, while setCurrentItem still takes a position in the repeated range.
 */
package com.fendara.views.widgets.loopViewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager whose pages go round: the adapter's pages are repeated many times and the pager
 * starts in the middle. getCurrentItem gives the position in the adapter.
 */
public class LoopViewPager extends ViewPager {

    private static final int ROUNDS = 1000;

    private PagerAdapter realAdapter;

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        realAdapter = adapter;
        super.setAdapter(adapter == null ? null : new LoopAdapter());
        if (adapter != null && adapter.getCount() > 0) {
            // With 3 pages the shown range is 3000 and the start is 1500, and 1500 % 3 is 0; an
            // empty adapter gets no start position.
            super.setCurrentItem(ROUNDS / 2 * adapter.getCount(), false);
        }
    }

    @Override
    public int getCurrentItem() {
        int count = realAdapter == null ? 0 : realAdapter.getCount();
        return count == 0 ? 0 : super.getCurrentItem() % count;
    }

    private class LoopAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return realAdapter.getCount() * ROUNDS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return realAdapter.instantiateItem(container, position % realAdapter.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            realAdapter.destroyItem(container, position % realAdapter.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return realAdapter.isViewFromObject(view, object);
        }
    }
}
