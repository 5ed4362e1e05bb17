/*
 * Shows the proof being created, an image loaded with Fresco and an optional video, both taken
 * from CreateGossipManager, and lets the user type a message with a live character count. onResume
 * points the toolbar's left and right buttons at this fragment, and the video player is resumed
 * and paused with the fragment. Confirming stores the message in CreateGossipManager and opens
 * PreviewPreuveGossipFragmentTagPeople; back defers to the activity.
 */
package com.fendara.fragments.gossipCreation;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.managers.CreateGossipManager;
import com.fendara.utils.KeybordUtils;
import com.fendara.views.widgets.FrameVideoView;

import java.io.File;

public class PreviewPreuveGossipFragmentAddMessage extends Fragment implements View.OnClickListener {

    private static final String TAG = PreviewPreuveGossipFragmentAddMessage.class.getSimpleName();

	/**
	 * Plays the proof video when a video file exists; otherwise it is hidden.
	 */
	private FrameVideoView textureView;
	private SimpleDraweeView imgPreuve;
    private EditText enterMessage;
    /**
     * Shows the current message length formatted by the textLimit string.
     */
    private TextView messageLimit;

	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_preview_preuve_gossip_layout_add_message, container, false);
		textureView = (FrameVideoView) rootView.findViewById(R.id.fragment_preview_preuve_gossip_textureView_video);
		imgPreuve = (SimpleDraweeView) rootView.findViewById(R.id.fragment_preview_preuve_gossip_img);
        enterMessage = (EditText) rootView.findViewById(R.id.enter_proof_message);
        messageLimit = (TextView) rootView.findViewById(R.id.proof_message_limit);
        enterMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text events can arrive while the fragment is not shown. The label counts the
				// whole text, so typing "hey" shows 3.
				if (PreviewPreuveGossipFragmentAddMessage.this != null && PreviewPreuveGossipFragmentAddMessage.this.isAdded() &&
                        !PreviewPreuveGossipFragmentAddMessage.this.isDetached() &&
                        PreviewPreuveGossipFragmentAddMessage.this.isVisible())
					messageLimit.setText(getString(R.string.textLimit, enterMessage.getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Fills the label with 0 before any typing.
        messageLimit.setText(getString(R.string.textLimit, 0));
		return rootView;
	}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits for layout so the view's size is known for resizing.
        imgPreuve.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed at once so the image request is made only once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imgPreuve.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imgPreuve.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                File imageFile = CreateGossipManager.getInstance().getImageFile();
                // With no image file the view stays empty.
                if (imageFile != null && imageFile.isFile()) {
                    Uri uri = Uri.fromFile(imageFile);

                    ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setLocalThumbnailPreviewsEnabled(true);

                    // A view measured at 0 skips resizing and decodes at full size. Otherwise a
                    // large photo is decoded near the view size, for example a 4000x3000 photo in
                    // a 1080x810 view.
                    if (imgPreuve.getWidth() > 0 && imgPreuve.getHeight() > 0) {
                        imageRequestBuilder.setResizeOptions(new ResizeOptions(imgPreuve.getWidth(), imgPreuve.getHeight()));
                    }

                    ImageRequest request = imageRequestBuilder.build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(imgPreuve.getController())
                            .build();
                    imgPreuve.setController(controller);
                }
            }
        });

        File video = CreateGossipManager.getInstance().getVideoFile();
        if (video != null && video.isFile()) {
        	// Makes the file readable by everyone, not only its owner, before handing its URI to
        	// the player.
        	video.setReadable(true, false);
    		textureView.setup(Uri.fromFile(video));
        } else {
        	textureView.setVisibility(View.GONE);
        }
    }

	@Override
    public void onResume() {
        super.onResume();

		// The toolbar buttons are shared by fragments, so each resume sets this fragment as their
		// click listener and resets icons and title.
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.updateToolbarBtnLeft(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_back_rouge : R.drawable.ic_back_blanc, true, this);
			Log.i(TAG, "Update left button PPGFAM120");
			mainActivity.updateToolbarBtnRight(R.drawable.ic_valid_blanc_selector, true, this);
			mainActivity.updateTextTitle(R.string.TitleCreateProof, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
		}

		if (textureView != null && textureView != null) {
			// A player failure becomes a toast instead of stopping the fragment.
			try {
				textureView.onResume();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
			}
		}
        KeybordUtils.hideKeyboard(getActivity());
	}
	
	@Override
	public void onPause() {
		// The video is paused before the fragment's own pause runs.
		if (textureView != null) {
			try {
				textureView.onPause();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
			}
		}

		super.onPause();
	}

	/**
	 * Sets the same title and color rule that onResume uses.
	 */
	protected void updateTitleText(MainActivity mainActivity) {
		mainActivity.updateTextTitle(R.string.TitleCreateProof, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.toolbar_img_left:
            	getActivity().onBackPressed();
            	break;
            case R.id.toolbar_img_right:
				// Hides the keyboard, then stores the typed message in the shared manager before
				// navigating to the tag step.
				KeybordUtils.hideKeyboard(getActivity());

				CreateGossipManager createGossipManager = CreateGossipManager.getInstance();
				createGossipManager.setGossipText(enterMessage.getText().toString());
				goToNextFragment();

            break;
            default:
            break;
        }
    }

	private void goToNextFragment() {
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			// Opens the tag-people step with all three flags false.
			mainActivity.executeFragment(new PreviewPreuveGossipFragmentTagPeople(), false, false, false);
		}
	}
	
}
