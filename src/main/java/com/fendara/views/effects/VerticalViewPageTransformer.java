/*
 * Page transformer that shifts pages vertically in proportion to their scroll position, unless
 * default mode is on, in which case every page keeps zero vertical translation.
 */
package com.fendara.views.effects;

import android.support.v4.view.ViewPager;
import android.view.View;

public class VerticalViewPageTransformer implements ViewPager.PageTransformer{


    private boolean defaultMode = true;
    private int distance;

    public VerticalViewPageTransformer(int distance)
    {
        this.distance = distance;
    }

    @Override
    public void transformPage(View view, float position)
    {
        if (defaultMode)
        {
            view.setTranslationY(0);
        }
        else if (position == 1) {
            view.setTranslationY(-distance);
        } else if (-1 < position && position < 1) {
            // With distance 100, position 0.5 gives -50 and position 1 gives the full -100, while
            // -1 and below fall to zero.
            view.setTranslationY(-distance * position);
        } else {
            view.setTranslationY(0);
        }
    }

    public void setDefaultMode(boolean enabled)
    {
        defaultMode = enabled;
    }
}
