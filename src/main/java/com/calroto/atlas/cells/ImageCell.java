/*
 * Message cell that shows an image part in an ImageView, built or reused inside the row's
 * container. Binding looks the image up in the shared loader's cache. On a miss it asks the loader
 * to decode the part, and the loader's main-thread callback binds again, which then finds the
 * cached bitmap.
 */
package com.calroto.atlas.cells;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calroto.atlas.AtlasUtils;
import com.calroto.atlas.views.AtlasMessagesList;
import com.calroto.sdk.messaging.MessagePart;
import com.fendara.R;

/**
 * An image part: shows the preview when there is one, else the full image, once loaded.
 */
public class ImageCell extends AtlasMessagesList.Cell implements AtlasUtils.ImageLoader.ImageLoadListener {

    protected final MessagePart fullPart;
    protected final MessagePart previewPart;
    protected final AtlasMessagesList messagesList;
    /**
     * Spec of the last decode request, set whenever a cache miss starts one.
     */
    protected AtlasUtils.ImageLoader.ImageSpec imageSpec;
    /**
     * View from the latest onBind; onImageLoaded updates it.
     */
    private ImageView imageView;

    /**
     * The size and orientation are those the sender gave; the view takes the decoded image's.
     */
    public ImageCell(MessagePart fullPart, MessagePart previewPart, int width, int height, int orientation,
                     AtlasMessagesList messagesList) {
        super(fullPart);
        this.fullPart = fullPart;
        this.previewPart = previewPart;
        this.messagesList = messagesList;
    }

    public ImageCell(MessagePart fullPart, AtlasMessagesList messagesList) {
        this(fullPart, null, 0, 0, 0, messagesList);
    }

    @Override
    public View onBind(ViewGroup cellContainer) {
        // A reused container may already hold the image view from an earlier bind; finding it by
        // id keeps the container from gaining a second one.
        imageView = (ImageView) AtlasUtils.Tools.findChildById(cellContainer, R.id.atlas_view_messages_cell_image);
        if (imageView == null) {
            imageView = new ImageView(cellContainer.getContext());
            imageView.setId(R.id.atlas_view_messages_cell_image);
            imageView.setAdjustViewBounds(true);
        }
        imageView.setImageDrawable(getDrawable(getWorkingPart()));
        return imageView;
    }

    /**
     * The cached image, or null after asking the loader for it (it calls back when loaded).
     */
    protected Drawable getDrawable(MessagePart workingPart) {
        Object image = AtlasUtils.imageLoader.getImageFromCache(workingPart.getId());
        if (image instanceof Bitmap) {
            return new BitmapDrawable(messagesList.getResources(), (Bitmap) image);
        }
        // When the part's data is not ready yet, no request is made and the view stays empty until
        // the next bind.
        if (workingPart.isContentReady()) {
            imageSpec = AtlasUtils.imageLoader.requestImage(workingPart.getId(),
                    new AtlasUtils.MessagePartBufferedStreamProvider(workingPart),
                    messagesList.getWidth(), messagesList.getHeight(), false, this);
        }
        return null;
    }

    protected MessagePart getWorkingPart() {
        return previewPart != null ? previewPart : fullPart;
    }

    @Override
    public void onImageLoaded(AtlasUtils.ImageLoader.ImageSpec spec) {
        // The loader posts this callback to the main thread; reading the working part again now
        // hits the cache and sets the bitmap.
        if (imageView != null) {
            imageView.setImageDrawable(getDrawable(getWorkingPart()));
        }
    }
}
