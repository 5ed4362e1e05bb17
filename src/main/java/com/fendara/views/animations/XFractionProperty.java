/*
 * Maps a view's horizontal translation to a fraction of its width, so it can be animated through
 * Android's Property API under the name fractionX.
 */
package com.fendara.views.animations;

import android.util.Property;
import android.view.View;

public class XFractionProperty extends Property<View, Float> {
    public XFractionProperty() {
        super(Float.class, "fractionX");
    }
    @Override
    public Float get(View object) {
        final int width = object.getWidth();
        return width == 0 ? 0 : object.getTranslationX() / width;
    }

    @Override
    public void set(View object, Float value) {
        final int width = object.getWidth();
        // With width 200, a value of 0.5 gives a translation of 100.
        object.setTranslationX(width > 0 ? (value * width) : Float.MAX_VALUE);
    }
}
