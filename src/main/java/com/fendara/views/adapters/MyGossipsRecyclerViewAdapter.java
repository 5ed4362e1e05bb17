/*
 * Shows the user's gossips in a RecyclerView with two row kinds: a text row for gossips without an
 * image URL and an image row for those with one. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item and its
 * position to that holder. Image rows load through Fresco at the view's size, waiting for the
 * first layout pass when the view has no width yet. Both holders report clicks to the listener
 * passed to the constructor, with the gossip and position recorded at their last bind.
 */
package com.fendara.views.adapters;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.models.MyGossip;

import java.util.ArrayList;
import java.util.List;

public class MyGossipsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int VIEW_TYPE_TEXT = 0;
    private final int VIEW_TYPE_IMAGE = 1;
    private Activity context;
    private MyGossipRecyclerClickListener myGossipRecyclerClickListener;
    /**
     * Starts empty; it grows only through addItems and shrinks only through deleteItem.
     */
    private List<MyGossip> items = new ArrayList<>();

    public MyGossipsRecyclerViewAdapter(Activity context, MyGossipRecyclerClickListener myGossipRecyclerClickListener) {
        this.context = context;
        this.myGossipRecyclerClickListener = myGossipRecyclerClickListener;
    }

    public void addItems(List<MyGossip> items) {
        this.items.addAll(items);
        // New items are appended at the end and the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void deleteItem(int position)
    {
        // Positions at or past the end are ignored.
        if (items != null && items.size() > position)
        {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return ((items != null && items.size() > 0) ? items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // An item gets an image row only when its URL has text after trimming, so a null, empty or
        // all-space URL gives a text row.
        int viewType = VIEW_TYPE_TEXT;
        if (items != null && items.size() > 0) {
            MyGossip item = items.get(position);
            if (item.getGossip().getImageUrl() != null && item.getGossip().getImageUrl().trim().length() > 0)
            {
                viewType = VIEW_TYPE_IMAGE;
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_TEXT)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_gossip_cell_text_view, viewGroup, false);
            viewHolder = new ViewHolderText(v);
        }
        if (viewType == VIEW_TYPE_IMAGE)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_gossip_cell_image_view, viewGroup, false);
            viewHolder = new ViewHolderImage(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MyGossip item = items.get(position);
        // The holder's class, fixed by the view type at creation, decides which binding runs.
        if (viewHolder instanceof ViewHolderText)
        {
            ViewHolderText viewHolderText = (ViewHolderText) viewHolder;
            viewHolderText.setMyGossip(item, position);
        }
        if (viewHolder instanceof ViewHolderImage)
        {
            ViewHolderImage viewHolderImage = (ViewHolderImage) viewHolder;
            viewHolderImage.setMyGossip(item, position);
        }
    }

    private class ViewHolderText extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private MyGossip myGossip;
        private int position;
        private ImageView imgTextGossip;
        private TextView txtTextGossip;

        public ViewHolderText(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgTextGossip = (ImageView) itemView.findViewById(R.id.myGossip_cell_text_imageView);
            txtTextGossip = (TextView) itemView.findViewById(R.id.myGossip_cell_text_txt);
        }

        public void setMyGossip(MyGossip myGossipItem, int position)
        {
            myGossip = myGossipItem;
            // Stored at bind time and passed back on click; after a deletion the full refresh
            // rebinds visible holders with their new positions.
            this.position = position;
            // Tags attach the gossip's colour string and object id to the views themselves.
            imgTextGossip.setTag(myGossip.getGossip().getColor());
            txtTextGossip.setTag(myGossip.getGossip().getObjectId());
            imgTextGossip.setBackground(myGossip.getGradientDrawable());
            // Featured gossips show their featured name, others their own title.
            if (myGossip.isFeatured() == true) {
                txtTextGossip.setText(myGossip.getFeaturedName());
            } else {
                txtTextGossip.setText(myGossip.getTitleMyGossip());
            }
        }

        @Override
        public void onClick(View v) {
            if (myGossipRecyclerClickListener != null) {
                myGossipRecyclerClickListener.onItemClickListener(v, myGossip, position);
            }
        }
    }

    private class ViewHolderImage extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private MyGossip myGossip;
        private int position;
        private SimpleDraweeView imgImageGossip;

        public ViewHolderImage(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgImageGossip = (SimpleDraweeView) itemView.findViewById(R.id.myGossip_cell_image_imageView);
        }

        public void setMyGossip(MyGossip myGossipItem, int position)
        {
            myGossip = myGossipItem;
            this.position = position;

            if (myGossip.getGossip().getImageUrl() != null && myGossip.getGossip().getImageUrl().trim().length() > 0) {
                // The full image URL is the Amazon_URL string resource followed by the gossip's
                // image path.
                final String url = context.getString(R.string.Amazon_URL) + myGossip.getGossip().getImageUrl();
                imgImageGossip.setTag(myGossip.getGossip().getImageUrl());
                // A holder bound before layout reads a width of 0, which would give a useless
                // resize request.
                final int width = imgImageGossip.getWidth();
                final int height = imgImageGossip.getHeight();
                if (width < 1)
                {
                    // Not measured yet: load once the layout pass gives the view a size
                    imgImageGossip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // One-shot: the listener removes itself, using the pre-Jelly Bean
                            // method name where needed, then reads the measured size and loads.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                imgImageGossip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                imgImageGossip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            int width = imgImageGossip.getWidth();
                            int height = imgImageGossip.getHeight();
                            loadPicture(url, width, height, imgImageGossip);
                        }
                    });
                }
                else
                {
                    loadPicture(url, width, height, imgImageGossip);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (myGossipRecyclerClickListener != null) {
                myGossipRecyclerClickListener.onItemClickListener(v, myGossip, position);
            }
        }
    }

    /**
     * Decodes the image at the given width and height, and reuses the view's current controller so
     * a rebound row replaces its earlier request.
     */
    private void loadPicture(String url, int width, int height, final SimpleDraweeView imgImageGossip)
    {
        Uri uri = Uri.parse(url);
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imgImageGossip.getController())
                .build();
        imgImageGossip.setController(controller);
    }

    /**
     * Implemented by the adapter's owner to handle taps on rows of either kind.
     */
    public interface MyGossipRecyclerClickListener
    {
        void onItemClickListener(View v, MyGossip myGossip, int position);
    }
}
