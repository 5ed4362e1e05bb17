/*
 * Runs the proof-capture screen. It shows a live camera preview where the user can take a photo
 * with a tap, record a video by pressing and dragging on the video button while a ten-second ring
 * and countdown run, or import an image or video from the device. Camera results come back through
 * CameraRecordListener and ImportFromGalleryListener callbacks. Imported videos are first
 * re-encoded with ffmpeg in ReduceVideoQualityBackground, and videos then get a JPEG thumbnail in
 * GetVideoThumbnail. On success, the CreateGossipManager singleton holds an image file and an
 * optional video file, PROOF_TYPE is set, and the preview fragment is pushed through MainActivity,
 * with every progress-overlay change sent through one Handler.
 */
package com.fendara.fragments.gossipCreation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.camera.CameraFragment;
import com.camera.CameraHost;
import com.camera.CameraRecordListener;
import com.camera.CameraView;
import com.camera.CustomCameraHost;
import com.camera.FileCacheUtils;
import com.camera.PictureTransaction;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.interfaces.ImportFromGalleryListener;
import com.fendara.managers.CreateGossipManager;
import com.fendara.utils.FileUtils;
import com.fendara.utils.InputOutputUtils;
import com.fendara.views.widgets.CircularProgressDrawable;
import com.fendara.views.widgets.textCounter.CounterType;
import com.fendara.views.widgets.textCounter.TextCounterView;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;

/**
 * Extends CameraFragment, whose inherited host and cameraView fields it fills in. It acts as the
 * listener for its own buttons, checkboxes, recorder info events and camera callbacks.
 */
public class CreatePreuveGossipFragment extends CameraFragment implements View.OnClickListener, View.OnTouchListener, ImportFromGalleryListener, CameraRecordListener, MediaRecorder.OnInfoListener, CompoundButton.OnCheckedChangeListener {


    private static final String TAG = CreatePreuveGossipFragment.class.getSimpleName();

    /**
     * Set to "image" or "video" just before navigating, so it names the kind of the last proof
     * handed over. Being static, it is shared by every instance and outlives this one.
     */
    public static String PROOF_TYPE ="";


    /**
     * Request code that onActivityResult matches to recognise the gallery picker's answer.
     */
    private final int CODE_ACTIVITY_RESULT_OPEN_GALERY = 159;

    /**
     * Values of Message.what for handlerContainerVisibility: 0 hides the progress overlay, and any
     * other value shows it.
     */
    private final int HANDLER_CONTAINER_VISIBILITY_GONE = 0;
    private final int HANDLER_CONTAINER_VISIBILITY_VISIBle = 1;

    /**
     * Views
     */
    private SimpleDraweeView btnGalerie;
    private ImageView btnCameraVideo;
    private ImageView btnCameraPic;
    private ImageView btnSwitchCamera;
    private CheckBox checkFlash;
    /**
     * Mode switch bound to the switch-video id. Checked shows btnCameraVideo and hides
     * btnCameraPic; unchecked does the reverse, both here and in onResume.
     */
    private CheckBox checkTakePic;
    private TextCounterView txtVideo;
    private LinearLayout containerCheckFlash;
    private LinearLayout containerProgress;
    /**
     * Animation
     */

    private CircularProgressDrawable drawableDefault;
    /**
     * drawableDefault is the idle look of both shutter buttons. drawableHoverPic is the pressed
     * look of the photo button, and drawableHoverVideo is the ring whose progress animates while
     * recording.
     */
    private CircularProgressDrawable drawableHoverPic;
    private CircularProgressDrawable drawableHoverVideo;

    /**
     * Built once in onCreateView, started by onBeginCaptureVideo and stopped by actionRecordUp, so
     * the same animator serves every recording.
     */
    private Animator currentAnimation;

    /**
     * Variable data
     */

    private boolean startRecord = false;

    /**
     * Blocks repeated photo taps while a capture is in flight. It is cleared by onCaptureFailed,
     * by onPause and by every message the handler processes.
     */
    private boolean isTakePictureClicked = false;

    /**
     * Handler
     */

    private Handler handlerContainerVisibility = new Handler(){
        // Created without an explicit Looper, so it runs on the thread that created the fragment.
        // Every message also clears isTakePictureClicked, so even showing the overlay after a
        // capture re-enables the photo button.
        @Override
        public void handleMessage(Message msg) {
            isTakePictureClicked = false;
            containerProgress.setVisibility(msg.what == HANDLER_CONTAINER_VISIBILITY_GONE ? View.GONE : View.VISIBLE);
        }
    };

    public CreatePreuveGossipFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawableDefault = new CircularProgressDrawable.Builder()
                .setRingWidth(getResources().getDimensionPixelSize(R.dimen.drawable_ring_size))
                .setOutlineColor(getResources().getColor(R.color.red_gossip))
                .setBackgroundColor(getResources().getColor(R.color.transparent))
                .setRingColor(getResources().getColor(R.color.red_gossip))
                .setCenterColor(getResources().getColor(R.color.center_drawable_progress))
                .setInnerCircleScale(0.75f)
                .create();
        drawableHoverPic = new CircularProgressDrawable.Builder()
                .setRingWidth(getResources().getDimensionPixelSize(R.dimen.drawable_ring_size))
                .setOutlineColor(getResources().getColor(R.color.ring_grey_drawable_progress))
                .setBackgroundColor(getResources().getColor(R.color.transparent))
                .setRingColor(getResources().getColor(R.color.red_gossip))
                .setCenterColor(getResources().getColor(R.color.red_gossip))
                .setInnerCircleScale(0.75f)
                .create();
        drawableHoverVideo = new CircularProgressDrawable.Builder()
                .setRingWidth(getResources().getDimensionPixelSize(R.dimen.drawable_ring_size))
                .setOutlineColor(getResources().getColor(R.color.ring_grey_drawable_progress))
                .setBackgroundColor(getResources().getColor(R.color.bg_drawable_progress))
                .setRingColor(getResources().getColor(R.color.red_gossip))
                .setCenterColor(getResources().getColor(R.color.red_gossip))
                .setInnerCircleScale(0.75f)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_preuve_gossip_layout, container, false);
        this.btnGalerie = (SimpleDraweeView) rootView.findViewById(R.id.fragment_create_preuve_gossip_btn_galerie);
        this.btnCameraPic = (ImageView) rootView.findViewById(R.id.fragment_create_preuve_gossip_btn_camera_pic);
        this.btnCameraVideo = (ImageView) rootView.findViewById(R.id.fragment_create_preuve_gossip_btn_camera_video);
        this.btnSwitchCamera = (ImageView) rootView.findViewById(R.id.fragment_create_preuve_gossip_btn_switch_camera);
        this.checkFlash = (CheckBox) rootView.findViewById(R.id.fragment_create_preuve_gossip_check_flash);
        this.checkTakePic = (CheckBox) rootView.findViewById(R.id.fragment_create_preuve_gossip_btn_switch_video);
        this.txtVideo = (TextCounterView) rootView.findViewById(R.id.fragment_create_preuve_gossip_txt_video);
        this.containerCheckFlash = (LinearLayout) rootView.findViewById(R.id.fragment_create_preuve_gossip_container_check_flash);
        this.containerProgress = (LinearLayout) rootView.findViewById(R.id.fragment_create_preuve_gossip_container_progress);
        this.btnGalerie.setOnClickListener(this);
        this.btnCameraPic.setOnClickListener(this);
        this.btnCameraVideo.setOnTouchListener(this);
        this.btnSwitchCamera.setOnClickListener(this);
        this.checkFlash.setOnCheckedChangeListener(this);
        this.checkTakePic.setOnCheckedChangeListener(this);
        this.cameraView = (CameraView) rootView.findViewById(R.id.fragment_create_preuve_gossip_cameraView);
        // Registers this fragment as the media info listener on a CustomCameraHost, so
        // MAX_DURATION_REACHED events reach onInfo; other host types get no such listener.
        if (getCameraHost() instanceof CustomCameraHost) {
            CustomCameraHost customCameraHost = (CustomCameraHost) getCameraHost();
            customCameraHost.setOnMediaInfoListener(this);
        }
        this.cameraView.setHost(getCameraHost());
        this.cameraView.lockToPortrait(true);
        // Hides the switch button on devices without a front camera; onResume repeats this check.
        if (this.cameraView.checkCameraFrontIfExist()) {
            this.btnSwitchCamera.setVisibility(View.VISIBLE);
        } else {
            this.btnSwitchCamera.setVisibility(View.GONE);
        }
        // Waits for the first layout pass, when the preview has its size, then removes itself so
        // setCameraView runs only once. The SDK check picks the removal method that exists below
        // Jelly Bean.
        this.cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                setCameraView(cameraView);
            }
        });

        // The photo button shows the hover ring while pressed, focused or hovered, and the default
        // ring otherwise. The empty state set must be added last, because StateListDrawable uses
        // the first entry that matches.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, drawableHoverPic);
        states.addState(new int[]{android.R.attr.state_focused}, drawableHoverPic);
        states.addState(new int[]{android.R.attr.state_hovered}, drawableHoverPic);
        states.addState(new int[]{}, drawableDefault);
        btnCameraPic.setImageDrawable(states);
        this.btnCameraVideo.setImageDrawable(drawableDefault);

        this.currentAnimation = prepareStyle2Animation();

        // Counts down from 10000 ms to 0 in steps of -20 every 20 ms, which is 500 ticks or 10 s,
        // the same length as the ring animation. Auto-start is off, so it runs only when
        // onBeginCaptureVideo calls start().
        txtVideo.setAutoStart(false);
        txtVideo.setStartValue(10000f);
        txtVideo.setEndValue(0f);
        txtVideo.setCounterType(CounterType.TIME_MILLISECONDS);
        txtVideo.setIncrement(-20f);
        txtVideo.setTimeInterval(20);
        return rootView;
    }

    /**
     * Animates the "progress" property of drawableHoverVideo from 0 to 1, linearly over 10 s after
     * a 0.5 s delay, so the ring fills by a tenth each second. ObjectAnimator finds the property
     * by name, so the drawable needs a matching float setter.
     */
    private Animator prepareStyle2Animation() {
        AnimatorSet animation = new AnimatorSet();
        ObjectAnimator progressAnimation = ObjectAnimator.ofFloat(drawableHoverVideo, "progress", 0, 1f);
        progressAnimation.setDuration(10 * 1000);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.setStartDelay(500);
        animation.play(progressAnimation);
        return animation;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get miniature image of the file
        new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {
                return InputOutputUtils.getLastImageTaken(getActivity());
            }

            @Override
            protected void onPostExecute(File imageFile) {
                // The task can finish after the user has left the screen; these checks keep
                // getResources and the view from being used then. A null file leaves the button
                // unchanged.
                if (imageFile != null && !isDetached() && isAdded() && isVisible()) {
                    Uri uri = Uri.fromFile(imageFile);
                    // Decodes at the gallery icon size in both directions, so Fresco scales large
                    // photos down instead of decoding them at full size.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(uri)
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setLocalThumbnailPreviewsEnabled(true)
                            .setResizeOptions(new ResizeOptions(getResources().getDimensionPixelSize(R.dimen.width_icone_gallery),
                                    getResources().getDimensionPixelSize(R.dimen.width_icone_gallery)))
                            .build();

                    // Passing the old controller lets Fresco reuse it rather than building a fresh
                    // one for the same view.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(btnGalerie.getController())
                            .build();
                    btnGalerie.setController(controller);

                }
            }
        }.execute();


        if (getCameraHost() instanceof CustomCameraHost) {
            CustomCameraHost cameraHost = (CustomCameraHost) getCameraHost();
            cameraHost.setCameraRecordListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // When GOSSIP_APP equals 3, the red back icon and a dark grey title colour are used;
            // otherwise white ones are. This fragment receives the left-button clicks, and the
            // right button is hidden.
            mainActivity.updateToolbarBtnLeft(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_back_rouge :  R.drawable.ic_back_blanc, true, this);
            Log.i(TAG,"Update left button CPGF250");
            mainActivity.updateToolbarBtnRight(-1, false, this);
            mainActivity.updateTextTitle(R.string.TitleCreateProof,SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark :  R.color.color_white);
        }
        // The box is checked unless the camera is in torch mode, matching onCheckedChanged, where
        // unchecked means torch; a null mode also counts as checked.
        this.checkFlash.setChecked(this.cameraView.getFlashMode() == null || !this.cameraView.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH));
        this.containerCheckFlash.setVisibility(this.cameraView.isFlashSupported() ? View.VISIBLE : View.GONE);
        this.btnSwitchCamera.setVisibility(this.cameraView.checkCameraFrontIfExist() ? View.VISIBLE : View.GONE);
        this.btnCameraPic.setVisibility(!this.checkTakePic.isChecked() ? View.VISIBLE : View.INVISIBLE);
        this.btnCameraVideo.setVisibility(!this.checkTakePic.isChecked() ? View.INVISIBLE : View.VISIBLE);
        this.containerProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        isTakePictureClicked = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar's left button was pointed at this listener in onResume and acts as back.
            case R.id.toolbar_img_left:
                getActivity().onBackPressed();
                break;
            case R.id.fragment_create_preuve_gossip_btn_camera_pic:
                // Allows only one photo request at a time: the flag and overlay are set before
                // takePicture and released by the handler or by onCaptureFailed.
                if (!isTakePictureClicked) {
                    isTakePictureClicked = true;
                    containerProgress.setVisibility(View.VISIBLE);
                    // Asks only for JPEG bytes at quality 60, in single-shot mode, following the
                    // preview orientation and without mirroring front-camera images. The result
                    // arrives in onCaptureSucceed or onCaptureFailed.
                    PictureTransaction xact = new PictureTransaction(getCameraHost());
                    xact.needBitmap(false);
                    xact.needByteArray(true);
                    xact.jpegQuality(60);
                    xact.lockCameraToPreviewOrientation(true);
                    xact.useSingleShotMode(true);
                    xact.mirrorFFC(false);
                    this.cameraView.takePicture(xact);
                }
                break;
            case R.id.fragment_create_preuve_gossip_btn_galerie:
                fetchPictureAndVideoFromGalery();
                break;
            case R.id.fragment_create_preuve_gossip_btn_switch_camera:
                if (this.cameraView != null) {
                    this.cameraView.switchCamera();
                }
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        boolean result = true;
        // The rectangle uses parent coordinates, and event x/y are relative to the view, so
        // getLeft/getTop are added back. Example: a button at left 100 with width 80 gives
        // 100..180, and a touch at x 90 maps to 190, which is outside.
        Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        if (!outRect.contains(v.getLeft() + (int) motionEvent.getX(), v.getTop() + (int) motionEvent.getY())) {
            if (startRecord) {
                actionRecordUp();
            }
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.btnCameraVideo.setImageDrawable(drawableHoverVideo);
                    break;
                case MotionEvent.ACTION_UP:
                    if (startRecord) {
                        actionRecordUp();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    startRecord();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    private synchronized void startRecord() {
        // Synchronized and guarded because ACTION_MOVE fires many times per gesture, so only the
        // first call after a stop reaches record(). If record() throws, the flag stays false and
        // the next move tries again.
        if (!startRecord && !this.cameraView.isRecording()) {
            try {
                this.cameraView.record();
                startRecord = true;
            } catch (Exception e) {
                startRecord = false;
                e.printStackTrace();
            }
        }
    }

    private void actionRecordUp() {
        startRecord = false;
        // Shows the overlay while the recorder finishes the file; onVideoSucceed's thumbnail task
        // or onVideoFailed hides it later.
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
        try {
            this.cameraView.stopRecording();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stops the ring and hides the countdown however the recording ended, by finger or by the
        // max-duration event in onInfo.
        if (currentAnimation != null) {
            currentAnimation.end();
            currentAnimation.cancel();
        }

        if (txtVideo != null) {
            txtVideo.stop();
            txtVideo.setVisibility(View.INVISIBLE);
        }
        this.btnCameraVideo.setImageDrawable(drawableDefault);
    }

    @Override
    public CameraHost getCameraHost() {
        if (host == null) {
            if(getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                host = mainActivity.getCameraHost();
            }else{
                host = new CustomCameraHost(getActivity());
            }
        }
        return (host);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_ACTIVITY_RESULT_OPEN_GALERY && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                String realPath = FileUtils.getPath(getActivity(), data.getData());
                if (InputOutputUtils.isMediaFile(realPath)) {
                    File file = new File(realPath);
                    if (InputOutputUtils.isVideoFile(realPath)) {

                        try {
                            cropVideo(file);
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        } catch (IOException e) {
                            onImportVideoFailed(getString(R.string.ErrorImportMedia));
                            Log.e(TAG, "Error on ActivityResult");
                            e.printStackTrace();
                            onImportVideoSucceed(file);
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        }

                    } else {
                        onImportImageSucceed(file);
                    }
                } else {
                    onImportImageFailed();
                }
            } else {
                onImportImageFailed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void fetchPictureAndVideoFromGalery() {
        // GET_CONTENT with the openable category yields a Uri that can be read as a stream.
        // EXTRA_LOCAL_ONLY leaves out items that would need downloading, and the wildcard type
        // plus EXTRA_MIME_TYPES narrows the choice to MP4 video and any image.
        Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.addCategory(Intent.CATEGORY_OPENABLE);
        mediaChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mediaChooser.setTypeAndNormalize("*/*");
        mediaChooser.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4", "image/*"});
        startActivityForResult(mediaChooser, CODE_ACTIVITY_RESULT_OPEN_GALERY);
    }

    private synchronized void cropVideo(File video) throws IOException {
        // Only an existing, non-empty file goes to the background re-encode. The overlay is shown
        // now and hidden later by the thumbnail task or by onImportVideoFailed.
        if (GeneralUtils.checkIfFileExistAndNotEmpty(video.getAbsolutePath())) {
            handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
            ReduceVideoQualityBackground rv = new ReduceVideoQualityBackground();
            rv.execute(video);
        } else {
            onImportVideoFailed(getString(R.string.ErrorImportMedia));
            Log.e(TAG, "Error on crop video");
        }
    }

    private void goToNextFragment() {
        // Hides the overlay, then shows the preview fragment only while the host is a MainActivity
        // that is not finishing; callbacks arriving after that are otherwise ignored.
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);
        if (getActivity() != null && getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.executeFragment(new PreviewPreuveGossipFragmentAddMessage(), false, false, false);
        }
    }

    @Override
    public void onCaptureSucceed(File photo) {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
        CreateGossipManager cgm = CreateGossipManager.getInstance();
        cgm.setGossipText(null);
        cgm.setImageFile(photo);
        cgm.setVideoFile(null);
        PROOF_TYPE = "image";
        goToNextFragment();
    }

    @Override
    public void onBeginCaptureVideo() {
        if (currentAnimation != null) {
            currentAnimation.start();
        }
        if (txtVideo != null) {
            txtVideo.setVisibility(View.VISIBLE);
            txtVideo.start();
        }
    }

    @Override
    public void onCaptureFailed() {
        isTakePictureClicked = false;
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);

        // update UI error here
        showAlertDialog(getString(R.string.ErrorGeneric));
    }

    @Override
    public void onVideoSucceed(File video) {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
        GetVideoThumbnail getVideoThumbnail = new GetVideoThumbnail();
        AsyncTaskCompat.executeParallel(getVideoThumbnail, video);
    }

    @Override
    public void onVideoFailed() {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);
        // update UI with error here
        showAlertDialog(getString(R.string.ErrorGeneric));
    }

    @Override
    public void onImportVideoSucceed(File video) {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
        GetVideoThumbnail getVidepThumbnail = new GetVideoThumbnail();
        AsyncTaskCompat.executeParallel(getVidepThumbnail, video);
    }

    @Override
    public void onImportVideoFailed(String error) {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);
        // updateUI with error here
        showAlertDialog(error);
    }

    @Override
    public void onImportImageSucceed(File photo) {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_VISIBle);
        CreateGossipManager cgm = CreateGossipManager.getInstance();
        cgm.setGossipText(null);
        cgm.setImageFile(photo);
        cgm.setVideoFile(null);
        PROOF_TYPE = "image";
        goToNextFragment();
    }

    @Override
    public void onImportImageFailed() {
        handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);
        // update UI with error here
        showAlertDialog(getString(R.string.ErrorImportMedia));
    }


    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                if (this.cameraView.isRecording()) {
                    // Removing the touch listener stops a later ACTION_UP from calling
                    // stopRecording a second time. The video button then ignores touches until
                    // onCreateView attaches the listener again; the recording ends as a lifted
                    // finger ends it, so the flag, the ring and the countdown are reset.
                    btnCameraVideo.setOnTouchListener(null);
                    actionRecordUp();
                }
                break;
            default:
                break;
        }
    }


    protected void showAlertDialog(String content) {
        // Shows a single OK button, and autoDismiss closes the dialog when it is tapped. It needs
        // getActivity(), which is non-null only while the fragment is attached.
        new MaterialDialog.Builder(getActivity())
                .content(content)
                .positiveText(R.string.OK)
                .autoDismiss(true)
                .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.fragment_create_preuve_gossip_btn_switch_video:
                this.btnCameraPic.setVisibility(!isChecked ? View.VISIBLE : View.INVISIBLE);
                this.btnCameraVideo.setVisibility(!isChecked ? View.INVISIBLE : View.VISIBLE);
                if (!isChecked) {
                    txtVideo.setVisibility(View.INVISIBLE);
                }
                // Resets the countdown label on every mode change, in both directions.
                txtVideo.setText("10:00");
                break;
            case R.id.fragment_create_preuve_gossip_check_flash:
                // Inverted: unchecked turns the torch on and checked turns the flash off; onResume
                // sets the box using the same convention.
                this.cameraView.setFlashMode(!isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                break;
        }
    }


    /**************************
     * ASYNCTASK
     **************************/
    /**
     * Re-encodes the imported video with ffmpeg: first 10 seconds, 35 frames per second,
     * mpeg4 at 1800 kbps, mono audio at 44100 Hz
     */
    public class ReduceVideoQualityBackground extends AsyncTask<File, Integer, File> {
        /**
         * Holds a partial wake lock during ffmpeg so the CPU keeps running if the screen turns
         * off. The lock is taken only while attached, and the finally block releases it after
         * success or any Throwable.
         */
        @Override
        protected File doInBackground(File... params) {
            boolean isSucceed = true;
            PowerManager.WakeLock wl = null;
            if (isAdded()) {
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
                wl.acquire();
            }

            // The working directory and output path both come from FileCacheUtils. "-y" lets
            // ffmpeg overwrite an existing output, "-ss" 0 with "-t" 10 s keeps the start, "-ab"
            // 48000 sets the audio bitrate to 48 kbps, and "-strict experimental" allows that
            // build's experimental encoders.
            File ffmpegDirectory = FileCacheUtils.getInstance().getVideoDirectory();
            File videoOut = FileCacheUtils.getInstance().getVideoPath();
            String[] complexCommand = {"ffmpeg", "-ss", "00:00:00.000", "-y", "-i", params[0].getAbsolutePath(), "-strict", "experimental", "-t", "00:00:10.000", "-r", "35", "-vcodec", "mpeg4", "-b", "1800k", "-ab", "48000", "-ac", "1", "-ar",
                    "44100", videoOut.getAbsolutePath()};
            LoadJNI vk = new LoadJNI();
            try {
                // Catching Throwable also covers errors raised by the native call, so any failure
                // becomes a null result instead of ending the background thread.
                vk.run(complexCommand, ffmpegDirectory.getAbsolutePath(), getActivity(), true);
            } catch (CommandValidationException e) {
                isSucceed = false;
                e.printStackTrace();
            } catch (Exception e) {
                isSucceed = false;
                e.printStackTrace();
            } catch (Throwable t) {
                isSucceed = false;
                t.printStackTrace();
            } finally {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
            // A null result tells onPostExecute that ffmpeg failed.
            return isSucceed ? videoOut : null;
        }

        @Override
        protected void onPostExecute(File s) {
            super.onPostExecute(s);
            // Also checks that the output exists, since run() can return normally without
            // producing a file. A failure is shown only while the screen is still there.
            if (s != null && s.exists()) {
                onImportVideoSucceed(s);
            } else if (isAdded()) {
                onImportVideoFailed(getString(R.string.ErrorImportMedia));
                Log.e(TAG, "Error on onPostExecute");
            }
        }
    }

    /**
     * Get a thumbnail from video when it is recorded by the user
     */
    private class GetVideoThumbnail extends AsyncTask<File, Integer, String> {

        @Override
        protected String doInBackground(File... params) {
            String thumbnailPath = null;
            if (params != null && params.length > 0 && params[0] != null) {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(params[0].getAbsolutePath());
                Bitmap bitmapthumb = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                try {
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File thumbVideo = InputOutputUtils.saveBitmapToFile(FileCacheUtils.getInstance().getPhotoPath(), bitmapthumb, Bitmap.CompressFormat.JPEG);
                CreateGossipManager cgm = CreateGossipManager.getInstance();
                cgm.setGossipText(null);
                cgm.setImageFile(thumbVideo);
                cgm.setVideoFile(params[0]);
                // If saving the bitmap failed, the null path stops navigation in onPostExecute.
                thumbnailPath = thumbVideo != null ? thumbVideo.getAbsolutePath() : null;
            }
            return thumbnailPath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            handlerContainerVisibility.sendEmptyMessage(HANDLER_CONTAINER_VISIBILITY_GONE);
            if (s != null) {
                PROOF_TYPE = "video";
                goToNextFragment();
            }
        }
    }


}
