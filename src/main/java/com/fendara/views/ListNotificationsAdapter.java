/*
 * Binds each Comment in the list to a recycled notification row, keeping its views in a
 * NotificationViewHolder stored as the row's tag. Title and text are set bold, and the date is
 * shown as relative time. The round bubble takes one colour for comments created after the
 * notification date stored through SPUtils and another for older ones. When the comment links a
 * gossip, the full gossip is looked up through NotificationsFragment.fetchGossip by its object id.
 * The row then shows either the gossip's image loaded through Fresco or a circle filled with the
 * first colour of its colour string.
 */
package com.fendara.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.fragments_v3.NotificationsFragment;
import com.fendara.models.Comment;
import com.fendara.models.Gossip;
import com.fendara.utils.SPUtils;
import com.fendara.utils.StringUtils;
import com.fendara.views.helpers.NotificationViewHolder;

import java.util.ArrayList;

public class ListNotificationsAdapter extends ArrayAdapter<Comment>
{
	private static final String TAG = ListNotificationsAdapter.class.getSimpleName();
	
	/**
	 * Kept for inflation and resources; getView casts it to Activity, so the adapter must be built
	 * with an Activity context.
	 */
	Context mContext;
	int layoutResourceId;
	ArrayList<Comment> mList;
	
	public ListNotificationsAdapter(Context mContext, int layoutResourceId, ArrayList<Comment> list)
	{
		super(mContext, layoutResourceId, list);
		
		this.mContext = mContext;
		this.layoutResourceId = layoutResourceId;
		mList = list;
	}
	
    @Override
    public View getView(int position, View listItemView, ViewGroup parent)
    {
    	View row = listItemView;
    	NotificationViewHolder holder = null;
    	// Read before the row is prepared so every branch below binds the same comment; position
    	// must lie within mList.
    	Comment itemComment = mList.get(position);
    	
    	if (row == null)
    	{
    		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
    		row = inflater.inflate(layoutResourceId, parent, false);
    		
    		holder = new NotificationViewHolder(row);
    		// Storing the holder on the row lets a recycled row skip the lookups, and the else
    		// branch relies on every row having this tag.
    		row.setTag(holder);
    	}
    	else
    	{
            holder = (NotificationViewHolder) row.getTag();
    	}
    	
    	holder.tvNotifTitle.setTypeface(null, Typeface.BOLD);

        holder.tvNotifText.setText(itemComment.getText());
        holder.tvNotifText.setTypeface(null, Typeface.BOLD);

    	/** DATE **/
    	if (itemComment.getCreatedAt() != null) {
        holder.tvNotifDate.setText(StringUtils.getTimeAgo(itemComment.getCreatedAt().getTime(), mContext));
        holder.tvNotifDate.setTypeface(holder.tvNotifDate.getTypeface(), Typeface.BOLD);
    }

    	/** OLD NOTIFICATIONS COLOR **/
		// mutate() gives this row's bubble its own state, so recolouring it leaves the others.
		GradientDrawable gr = (GradientDrawable) holder.imgBubble.getDrawable().mutate();
    	// A comment counts as new when its creation time in milliseconds is later than the stored
    	// notification date; a comment with no creation date gets the old colour.
    	if (itemComment.getCreatedAt() != null && itemComment.getCreatedAt().getTime() > SPUtils.getNotificationDate(mContext))
    	{
            gr.setColor(Color.parseColor("#A21036"));
    	}
    	else
    	{
            gr.setColor(Color.parseColor("#4E545D"));
    	}
    	
    	
    	/** GOSSIP IMAGE **/
    	// A reused row starts with no image, so a row with no gossip shows none.
    	holder.imgGossip.setImageDrawable(null);
    	final Gossip linkedGossip = (Gossip) itemComment.getLinkedGossip();
    	if (linkedGossip != null)
    	{
	    	final Gossip itemGossip = NotificationsFragment.fetchGossip(linkedGossip.getObjectId());
	    	if (itemGossip != null)
	    	{
		    	String imgPath = itemGossip.getImageUrl();
		    	if (imgPath != null)
		    	{
                    // The image URL is the Amazon_URL string resource with the gossip's image path
                    // appended, decoded at the screen width by 45 density-scaled pixels.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(mContext.getString(R.string.Amazon_URL) + imgPath))
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setResizeOptions(new ResizeOptions(MainActivity.s_width, (int) (45 * MainActivity.density)))
                            .setLocalThumbnailPreviewsEnabled(true)
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(holder.imgGossip.getController())
                            .build();
                    holder.imgGossip.setController(controller);
		    	}
		    	else
		    	{
                    // Without an image path the row falls back to a bordered circle, whose
                    // drawable is mutated so its fill colour stays local to this row.
                    holder.imgGossip.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shape_circle_border));
                    gr = (GradientDrawable) holder.imgGossip.getDrawable().mutate();
                    String colorParse = itemGossip.getColor();
                    if (colorParse != null)
                    {
                        // The colour string is split on '|' and only its first part fills the
                        // circle, so "ff0000|00ff00" gives #ff0000. If that part does not parse,
                        // the fill stays #cf3e4c, and a string without exactly two parts leaves
                        // the drawable's own colours.
                        String[] strColors = colorParse.split("\\|");
                        if (strColors.length == 2)
                        {
                            int color1 = Color.parseColor("#cf3e4c");
                            try {
                                color1 = Color.parseColor("#" + strColors[0]);
                            }catch (Exception e){}
                            gr.setColor(color1);
                            gr.setStroke(1, Color.WHITE);
                        }
                    }
		    	}
	    	}
    	}

    	
    	return row;
    }
}
