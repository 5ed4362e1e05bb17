/*
 * Shows one gossip as a full-size image with its title, on top of the countdown, tag and featured
 * logic of ItemGossipBaseFragment. onCreateView binds the views the base class reads and delays
 * the image request until the first layout pass gives the view a size. The countdown starts once
 * both the Fresco final-image callback and a visible user hint have arrived, whichever comes
 * second; the isImageLoaded and isFragmentVisible flags link the two. Hiding the page cancels it.
 */
package com.fendara.fragments.itemGossips;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.views.widgets.CounterView;
import com.fendara.views.widgets.ProgressMaterialWheel;

public class ImageGossipFragment extends ItemGossipBaseFragment {

    private SimpleDraweeView imgGossip;
    private TextView gossipTitle;
    /**
     * Set by the Fresco listener on success, so that setUserVisibleHint can start the countdown
     * when the page becomes visible after the image has loaded.
     */
    private boolean isImageLoaded = false;
    /**
     * Last user-visible hint, read by the image callback to decide whether to start the countdown.
     */
    private boolean isFragmentVisible = false;

    /**
     * A positionCacheGossip of -1 makes the base onCreate take GossipCacheManager's current item
     * instead of an entry by position. positionItemMyGossip is passed back to the gallery callback
     * after a delete.
     */
    public static ImageGossipFragment getInstance(int positionCacheGossip, boolean isMyGossipDetail, int positionItemMyGossip) {
        ImageGossipFragment fragment = new ImageGossipFragment();
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
        extras.putInt(KEY_ITEM_MY_GOSSIP_POSITION, positionItemMyGossip);
        extras.putInt(KEY_GOSSIP_POSITION_ITEM, positionCacheGossip);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_gossip_layout, container, false);

        gossipTitle = (TextView) v.findViewById(R.id.fragment_text_gossip_txt_title);
        if (gossipItem != null) {
            gossipTitle.setText(gossipItem.getText());
        }

        imgGossip = (SimpleDraweeView) v.findViewById(R.id.fragment_image_gossip_img);
        // listTags, counterView and progressBar are base-class fields, and the base
        // onActivityCreated sets the tag adapter on listTags, so they must be bound here first.
        listTags = (ListView) v.findViewById(R.id.fragment_image_gossip_list_tags);

        counterView = (CounterView) v.findViewById(R.id.fragment_image_gossip_layout_included);
        progressBar = (ProgressMaterialWheel) v.findViewById(R.id.fragment_welcome_progress);
        // In the owner's own detail the counter shows how many watched entries the gossip has, not
        // a countdown, so its progress ring is hidden.
        counterView.setProgressVisible(!isMyGossipDetail);

		if(SplashActivity.GOSSIP_APP == 2){
			counterView.setVisibility(View.GONE);
			listTags.setVisibility(View.GONE);
		}

        // ResizeOptions needs the view's measured width and height, which exist only after layout,
        // so loading waits for the first global layout.
        imgGossip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener straight away means the load runs once. Below Jelly Bean
                // only the older method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imgGossip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imgGossip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                if (!isDetached() && isVisible() && gossipItem != null) {
                    Uri uri = Uri.parse(getString(R.string.Amazon_URL) + gossipItem.getImageUrl());
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setResizeOptions(new ResizeOptions(imgGossip.getWidth(), imgGossip.getHeight()))
                            .setLocalThumbnailPreviewsEnabled(true)
                            .build();

                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setControllerListener(controllerListener)
                            .setOldController(imgGossip.getController())
                            .build();

                    imgGossip.setController(controller);
                }
            }
        });

        setFeaturedViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // super runs first and builds the tag adapter. For the owner's detail the counter takes
        // the watched count, for example 3 entries gives progress 3. A null or empty list leaves
        // it unchanged.
        if (isMyGossipDetail) {
            if (gossipItem.getWatched() != null && gossipItem.getWatched().size() > 0) {
                counterView.setProgress(gossipItem.getWatched().size());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Calling the base first keeps its pager-position bookkeeping.
        super.setUserVisibleHint(isVisibleToUser);

        isFragmentVisible = isVisibleToUser;
        // The page is now the one shown, so the toolbar's right button becomes the report button,
        // handled by the base onClick.
        if (isVisibleToUser) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateToolbarBtnLeft(-1, false, null);
                mainActivity.updateToolbarBtnRight(R.drawable.ic_report, true, this);
				mainActivity.updateToolbarBlackLogo();
            }

            // If the image is still loading, the Fresco listener starts the countdown later
            // instead.
            if(isImageLoaded && !isMyGossipDetail) {
                createCounterThread();
            }

        } else {
            // Hiding the page stops the tick timer and the pending move to the next page.
            cancelCounterThread();
        }
    }

    /**
     * Either outcome hides the loading wheel and reveals the counter. Only success allows the
     * countdown to start.
     */
    private ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            isImageLoaded = true;
            progressBar.setVisibility(View.GONE);
            // App 2 keeps the counter it hid in onCreateView.
            if (SplashActivity.GOSSIP_APP != 2) counterView.setVisibility(View.VISIBLE);
            if(isFragmentVisible && !isMyGossipDetail) {
                createCounterThread();
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            progressBar.setVisibility(View.GONE);
            if (SplashActivity.GOSSIP_APP != 2) counterView.setVisibility(View.VISIBLE);
        }
    };
}
