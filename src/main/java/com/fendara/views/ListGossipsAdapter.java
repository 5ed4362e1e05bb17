/*
 * Binds each gossip in the given list to a recycled row: text, comment and like counts, a relative
 * date, an optional blurred background image and an optional two-color gradient background. Row
 * views are cached in a GossipViewHolder stored as the view tag, so each field set on one branch
 * is reset on the other, which keeps a reused row from showing an earlier gossip's state. The
 * shared LikesManager is asked whether a gossip is liked to choose the like icon.
 */
package com.fendara.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.fendara.activities.SplashActivity;
import com.fendara.managers.LikesManager;
import com.fendara.models.Gossip;
import com.fendara.utils.StringUtils;
import com.fendara.views.effects.BlurFrescoTransformation;
import com.fendara.views.helpers.GossipViewHolder;

import java.util.ArrayList;

public class ListGossipsAdapter extends ArrayAdapter {
    ArrayList<Gossip> mList;
	int layoutResourceId;
	Context mContext;
	/**
	 * Shared instance obtained once in the constructor and queried per row for whether the gossip
	 * is liked.
	 */
	LikesManager likesManager;

	private static final String TAG = ListGossipsAdapter.class.getSimpleName();

	public ListGossipsAdapter (Context context, int resource, ArrayList<Gossip> objects) {
		super (context, resource, objects);
		mContext = context;
		layoutResourceId = resource;
		mList = objects;
        likesManager = LikesManager.getInstance(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Gossip itemGossip = mList.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        GossipViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            // The cast requires the adapter to be built with an Activity context.
            LayoutInflater inflater =  ((Activity) mContext).getLayoutInflater();

            convertView = inflater.inflate(layoutResourceId, parent,
                    false);

            viewHolder = new GossipViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GossipViewHolder) convertView.getTag();
        }
        viewHolder.tvGossipText.setText(itemGossip.getText());
        Number commsNo = itemGossip.getCommentsNo();//null for gossips added without comments
        // A missing count is shown as 0.
        commsNo = (commsNo == null)? (0): (commsNo);

        viewHolder.tvGossipComments.setText(String.valueOf(commsNo));

        // When SplashActivity.GOSSIP_APP equals 3, the like count is hidden entirely.
        if(SplashActivity.GOSSIP_APP == 3) {
            viewHolder.tvGossipLikes.setVisibility(View.GONE);
        } else {
            viewHolder.tvGossipLikes.setVisibility(View.VISIBLE);

            Number likesNo = itemGossip.getLikesNo();

            Drawable img_star;

            // A count that is missing or at most zero shows 0 with the plain icon without asking
            // LikesManager, so -2 shows 0; only a positive count can get the liked icon.
            if ((likesNo == null) || (likesNo.intValue() <= 0)){
                likesNo = 0;
                img_star = mContext.getResources().getDrawable(R.drawable.icon_like_cell);
            } else if (likesManager.isGossipLiked(itemGossip.getObjectId())) {
                img_star = mContext.getResources().getDrawable(R.drawable.icon_like_on_cell);
            } else {
                img_star = mContext.getResources().getDrawable(R.drawable.icon_like_cell);
            }

            viewHolder.tvGossipLikes.setCompoundDrawablesWithIntrinsicBounds(img_star, null, null, null);

            viewHolder.tvGossipLikes.setText(String.valueOf(likesNo));
        }

        if (itemGossip.getCreatedAt() != null) {
            viewHolder.tvGossipDate.setText(StringUtils.getTimeAgo(itemGossip.getCreatedAt().getTime(), mContext));
        } else {
            // Cleared so a reused row does not keep an older date.
            viewHolder.tvGossipDate.setText("");
        }

        /////---- background image
        String imgUrl = itemGossip.getImageUrl();

        if (imgUrl != null){
            // The stored image path is appended to the base URL string resource.
            String image_url = mContext.getString(R.string.Amazon_URL) + imgUrl;

            viewHolder.imvGossipImage.setVisibility(View.VISIBLE);

            viewHolder.imgOverlay.setVisibility(View.VISIBLE);

            // Requests the image decoded at about screen width by 210 dp, e.g. 1080 by 630 px at
            // density 3, then post-processed by BlurFrescoTransformation with the value 15.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(image_url))
                    .setProgressiveRenderingEnabled(true)
                    .setAutoRotateEnabled(true)
                    .setResizeOptions(new ResizeOptions(MainActivity.s_width, (int) (210 * MainActivity.density)))
                    .setPostprocessor(new BlurFrescoTransformation(mContext, 15))
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();

            // Passing the row's old controller lets Fresco reuse it when the row is recycled.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(viewHolder.imvGossipImage.getController())
                    .build();
            viewHolder.imvGossipImage.setController(controller);

        } else {
            // Image and overlay are hidden together so a recycled row does not show the previous
            // gossip's image.
            viewHolder.imvGossipImage.setVisibility(View.GONE);
            viewHolder.imgOverlay.setVisibility(View.GONE);
        }
        /////---- end background image

        String color = itemGossip.getColor();
        // A reused row starts again from the layout's plain background.
        viewHolder.parentColorLay.setBackgroundResource(R.color.dark_grey_gossip);

        if(color!=null){
            // The color is expected as two hex colors without "#" joined by "|", e.g.
            // "ff0000|0000ff" for a red-to-blue diagonal. Any other shape keeps the plain
            // background, and a part that fails to parse keeps its default color.
            String strColors[]=color.split("\\|");
            if(strColors.length==2){
                // Fallback colors, used for whichever part fails to parse.
                int color1=Color.parseColor("#cf3e4c");
                int color2=Color.parseColor("#7e0e29");
                try{
                    color1=Color.parseColor("#"+strColors[0].toString());
                }catch (Exception e){}
                try {
                    color2=Color.parseColor("#"+strColors[1].toString());
                } catch (Exception e) {}
                // Draws from top-left to bottom-right, with corners rounded by 15 px.
                GradientDrawable gradientDrawable=new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color1, color2});
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gradientDrawable.setCornerRadius(15);
                viewHolder.parentColorLay.setBackground(gradientDrawable);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
