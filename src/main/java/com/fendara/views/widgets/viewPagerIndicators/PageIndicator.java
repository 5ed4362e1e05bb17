package com.fendara.views.widgets.viewPagerIndicators;

import android.support.v4.view.ViewPager;

/**
 * Indicator for a ViewPager. It is itself a page change listener. setOnPageChangeListener passes
 * the page events on to one further listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

        /**
         * Bind the indicator to a ViewPager.
         */
        public void setViewPager(ViewPager view);

        /**
         * Bind the indicator to a ViewPager.
         */
        public void setViewPager(ViewPager view, int initialPosition);

        /**
         * <p>Set the current page of both the ViewPager and indicator.</p>
         *
         * <p>This <strong>must</strong> be used if you need to set the page before
         * the views are drawn on screen (e.g., default start page).</p>
         */
        public void setCurrentItem(int item);
        
        /**
         * Set a page change listener which will receive forwarded events.
         */
        public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

        /**
         * Notify the indicator that the fragment list has changed.
         */
        public void notifyDataSetChanged();
        
}
