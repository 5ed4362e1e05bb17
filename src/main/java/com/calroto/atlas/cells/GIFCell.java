/*
 * Image cell for animated GIFs that builds its drawable from the full-size message part rather
 * than a preview. getDrawable first looks in the shared image cache for a decoded Movie keyed by
 * the part's id and wraps it in a GIFDrawable. On a miss it starts a load through the shared image
 * loader and returns null for now.
 */
package com.calroto.atlas.cells;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.calroto.atlas.AtlasUtils;
import com.calroto.atlas.views.AtlasMessagesList;
import com.calroto.atlas.views.GIFDrawable;
import com.calroto.sdk.messaging.MessagePart;

public class GIFCell extends ImageCell
{
    private static final String TAG = GIFCell.class.getSimpleName();
    private static final boolean debug = false;

    public GIFCell(
        MessagePart fullImagePart,
        MessagePart previewImagePart,
        int width,
        int height,
        int orientation,
        AtlasMessagesList messagesList
    )
    {
        super(fullImagePart, previewImagePart, width, height, orientation, messagesList);
    }

    public GIFCell(
        MessagePart fullImagePart,
        AtlasMessagesList messagesList
    )
    {
        super(fullImagePart, messagesList);
    }

    @Override
    protected Drawable getDrawable(MessagePart workingPart)
    {
        // Now we check the Atlas cache to see if the image is available
        Drawable returnDrawable = null;
        Movie mov = (Movie) AtlasUtils.imageLoader.getImageFromCache(workingPart.getId());

        int pixelWidth = messagesList.getWidth();
        int pixelHeight = messagesList.getHeight();

        if (mov != null)
        {
            returnDrawable = new GIFDrawable(mov);
        }
        else
        {
            if (workingPart.isContentReady())
            {
                // The image loader caches it, so let's use that one.
                Uri id = workingPart.getId();
                AtlasUtils.ImageLoader.InputStreamProvider streamProvider = new AtlasUtils.MessagePartBufferedStreamProvider(workingPart);
                // Only parts whose content is ready are requested. The load is sized to the
                // message list's current width and height, this cell is passed with the request,
                // and the result is kept in imageSpec. Until the Movie is cached, null is
                // returned.
                imageSpec = AtlasUtils.imageLoader.requestImage(id, streamProvider, pixelWidth, pixelHeight, true, this);
            }
        }

        return returnDrawable;
    }

    @Override
    protected MessagePart getWorkingPart()
    {
        // We work with the fullPart here.
        return fullPart;
    }
}
