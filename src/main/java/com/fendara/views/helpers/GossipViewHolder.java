/*
 * Holds the child views of a gossip list cell, each found once by id in the constructor so callers
 * can fill them without looking them up again.
 */
package com.fendara.views.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class GossipViewHolder {

    public TextView tvGossipText;
    public TextView tvGossipComments;
    public TextView tvGossipLikes;
    public TextView tvGossipDate;
    public SimpleDraweeView imvGossipImage;
    /**
     * The overlay and parent layout are typed as plain View, so the layout may use any view class
     * for them.
     */
    public View imgOverlay;
    public View parentColorLay;
    public ImageView playButton;
    public RoundedImageView imgChannel;
    public TextView tvChannelName;
    public ImageView imgShare;

    /**
     * The given view must contain these ids with the cast types: a type mismatch throws
     * ClassCastException, and an id that is not found leaves its field null.
     */
    public GossipViewHolder(View view) {
        tvGossipText = (TextView) view.findViewById(R.id.tv_rumor_text);
        tvGossipComments = (TextView) view.findViewById(R.id.tv_comments);
        tvGossipLikes = (TextView) view.findViewById(R.id.tv_likes);
        tvGossipDate =  (TextView) view.findViewById(R.id.tv_rumor_date);
        imvGossipImage = (SimpleDraweeView) view.findViewById(R.id.imv_rumor_image);
        imgOverlay = view.findViewById(R.id.imv_overlay);
        parentColorLay = view.findViewById(R.id.parent_cell_lay);
        imgChannel = (RoundedImageView)view.findViewById(R.id.img_channel);
        tvChannelName = (TextView)view.findViewById(R.id.tv_channel);
        imgShare = (ImageView)view.findViewById(R.id.img_share);
        playButton = (ImageView) view.findViewById(R.id.img_play);
    }
}
