package com.calroto.atlas;

import android.graphics.drawable.Drawable;

public class AtlasUtils {

    /**
     * Someone who takes part in a conversation.
     */
    public interface Participant {
        String getName();

        Drawable getAvatarDrawable();
    }
}
