/*
 * Maps a view's vertical translation to a fraction of its height, so it can be animated through
 * Android's Property API under the name fractionY.
 */
package com.fendara.views.animations;

import android.util.Property;
import android.view.View;

public class YFractionProperty extends Property<View, Float> {
    public YFractionProperty() {
        super(Float.class, "fractionY");
    }
    @Override
    public Float get(View object) {
        final int height = object.getHeight();
        return height == 0 ? 0 : object.getTranslationY() / height;
    }

    @Override
    public void set(View object, Float value) {
        final int height = object.getHeight();
        // With height 300, a value of 0.5 gives a translation of 150.
        object.setTranslationY(height > 0 ? (value * height) : Float.MAX_VALUE);
    }

}
