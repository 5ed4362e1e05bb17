/*
 * Shows one gossip in a cancelable dialog placed near the top of the screen. newInstance copies
 * the gossip's text, image URL, link, id and video URL into the argument bundle, and
 * onCreateDialog reads them back to fill a layout with the image, the text, an optional play
 * button and a read-more label. The play button starts VideoPlayerActivity with the video URL, and
 * the read-more label calls openDetails, which opens the link through an ACTION_VIEW intent.
 */
package com.fendara.fragments_v3.itemGossips;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.VideoPlayerActivity;
import com.fendara.models.Gossip;

public class ChannelGossipDialogFragment extends DialogFragment{

    /**
     * Bundle keys shared by newInstance, onCreateDialog and openDetails; a key changed in one
     * place must be matched in the others.
     */
    private static String ARG_GOSSIP_TEXT  = "GOSSIP_TEXT";
    private static String ARG_GOSSIP_IMAGE = "GOSSIP_IMAGE";
    private static String ARG_GOSSIP_LINK  = "GOSSIP_LINK";
    private static String ARG_GOSSIP_ID    = "GOSSIP_ID";
    private static String ARG_GOSSIP_VIDEO = "GOSSIP_VIDEO";

    /**
     * Values are copied when the fragment is built, so later changes to the Gossip do not reach
     * the dialog, while the arguments themselves survive the fragment being recreated.
     */
    public static ChannelGossipDialogFragment newInstance(Gossip mGossip){
        ChannelGossipDialogFragment fragment = new ChannelGossipDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GOSSIP_TEXT, mGossip.getText());
        args.putString(ARG_GOSSIP_IMAGE, mGossip.getImageFullUrl());
        args.putString(ARG_GOSSIP_LINK, mGossip.getLink());
        args.putString(ARG_GOSSIP_ID, mGossip.getObjectId());
        args.putString(ARG_GOSSIP_VIDEO, mGossip.getVideoFullUrl());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog's content view is set in onCreateDialog, so this only defers to the
        // superclass.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogFragment);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_channel_gossip_details, null);

        SimpleDraweeView imgGossip = (SimpleDraweeView) view.findViewById(R.id.fragment_image_gossip_img);
        TextView textGossip = (TextView) view.findViewById(R.id.tv_rumor_text);
        TextView read_more = (TextView) view.findViewById(R.id.lb_read_more);

        ImageView btnPlay = (ImageView) view.findViewById(R.id.img_play);
        final String videoUrl = getArguments().getString(ARG_GOSSIP_VIDEO);

        // The play button appears only for a non-null, non-empty video URL; otherwise GONE also
        // removes it from the layout.
        if(videoUrl != null && !videoUrl.equals("")){
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent videoAct = new Intent(getActivity(), VideoPlayerActivity.class);
                    videoAct.putExtra("GOSSIP_VIDEO_URL", videoUrl);
                    startActivity(videoAct);
                }
            });
        }
        else btnPlay.setVisibility(View.GONE);

        // The default keeps Uri.parse from receiving null when no image URL was stored.
        imgGossip.setImageURI(Uri.parse(getArguments().getString(ARG_GOSSIP_IMAGE, "")));
        textGossip.setText(getArguments().getString(ARG_GOSSIP_TEXT));

        read_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails();
            }
        });

        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The offset below the top edge is 30 scaled by MainActivity.density, e.g. a density of
        // 2.0 gives y = 60.
        params.y = (int) (30 * MainActivity.density);
        dialog.getWindow().setAttributes(params);

        dialog.setContentView(view);
        // Both the back key and a touch outside the window dismiss the dialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Hands the stored link to whichever activity handles ACTION_VIEW for that URI.
     */
    private void openDetails(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getArguments().getString(ARG_GOSSIP_LINK)));
        startActivity(intent);
    }
}
