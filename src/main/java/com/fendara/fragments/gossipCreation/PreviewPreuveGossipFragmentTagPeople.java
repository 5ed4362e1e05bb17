/*
 * Previews a proof gossip (an image, plus a video when one exists) with its text, lets the user
 * tag contacts, and publishes it when the right toolbar button is pressed. On confirm, onClick
 * creates a new Gossip and starts UploadDataToAmazon, which puts the files into an S3 bucket and
 * writes their paths onto that object. On success it starts ExtractDominantColor, which averages
 * the image colour, fills in the remaining fields and saves the object with Parse. The shared
 * gossipItem field carries the object through these steps, so they must run in that order: create,
 * upload, colour, save. The image, video and text come from CreateGossipManager; the progress
 * dialog, contact list and tag helpers are inherited from the base fragment.
 */
package com.fendara.fragments.gossipCreation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.managers.CreateGossipManager;
import com.fendara.models.Gossip;
import com.fendara.utils.Constants;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.utils.KeybordUtils;
import com.fendara.utils.NetworkUtils;
import com.fendara.views.widgets.FrameVideoView;
import com.fendara.views.widgets.slidingUpLayout.SlidingUpPanelLayout;
import com.nineoldandroids.animation.ObjectAnimator;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uses inherited fields and helpers such as listViewContacts, slidingUpLayout, mSearchView,
 * progressDialog, listContactsChecked, updateListTags and getJsonContact.
 */
public class PreviewPreuveGossipFragmentTagPeople extends PreviewGossipBaseFragment{

    private static final String TAG = PreviewPreuveGossipFragmentTagPeople.class.getSimpleName();
    private FrameVideoView textureView;
    private SimpleDraweeView imgPreuve;
    /**
     * Null until the confirm button is pressed, and replaced on every confirm; both AsyncTasks
     * write into it, so they must only be started from that path.
     */
    private Gossip gossipItem;
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_preuve_gossip_layout_tag_people, container, false);

        textureView = (FrameVideoView) view.findViewById(R.id.fragment_preview_preuve_gossip_textureView_video);
        imgPreuve = (SimpleDraweeView) view.findViewById(R.id.fragment_preview_preuve_gossip_img);
        // The list and sliding panel are fields of the base class and are set here, before
        // onCreateView(view) hands the view to the base for its own setup.
        listViewContacts=(ListView)view.findViewById(R.id.fragment_preview_preuve_gossip_listview_Contacts);
        slidingUpLayout=(SlidingUpPanelLayout)view.findViewById(R.id.fragment_preview_proof_gossip_sliding_layout);
        message = (TextView) view.findViewById(R.id.proof_message);
        // Prefills the proof text that onPostExecute later copies into the gossip.
        message.setText(CreateGossipManager.getInstance().getGossipText());
        onCreateView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The image request waits for the first global layout, because before layout imgPreuve
        // reports a width and height of 0 and no resize size can be chosen.
        ViewTreeObserver vto = imgPreuve.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the image is requested only
                // once; below API 16 only the deprecated method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imgPreuve.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imgPreuve.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                File imageFile = CreateGossipManager.getInstance().getImageFile();
                if (imageFile != null && imageFile.isFile()) {
                    Uri fileUri = Uri.fromFile(imageFile);
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(fileUri)
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setLocalThumbnailPreviewsEnabled(true);

                    // Decodes at the view's measured size when it has one, instead of at the
                    // file's full resolution.
                    if (imgPreuve.getWidth() > 0 && imgPreuve.getHeight() > 0) {
                        requestBuilder.setResizeOptions(new ResizeOptions(imgPreuve.getWidth(), imgPreuve.getHeight()));
                    }

                    ImageRequest request = requestBuilder.build();

                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(imgPreuve.getController())
                            .build();

                    imgPreuve.setController(controller);
                }
            }
        });

        File videoFile = CreateGossipManager.getInstance().getVideoFile();
        if (videoFile != null && videoFile.isFile()) {
            // Makes the video file readable by every user, not only its owner, before the player
            // is given its URI.
            videoFile.setReadable(true, false);
            textureView.setup(Uri.fromFile(videoFile));
        } else {
            // Without a video file only the still image is shown.
            textureView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

//      Update toolbar
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // App variant 3 gets a red back icon and dark grey title; every other variant gets
            // white ones.
            mainActivity.updateToolbarBtnLeft((SplashActivity.GOSSIP_APP == 3) ? R.drawable.ic_back_rouge: R.drawable.ic_back_blanc, true, this);
            Log.i(TAG,  "Update left button PPGFTP128");
            mainActivity.updateToolbarBtnRight(R.drawable.ic_valid_blanc_selector, true, this);
            mainActivity.updateTextTitle(R.string.TitleCreateProof, (SplashActivity.GOSSIP_APP == 3) ? R.color.text_grey_dark: R.color.color_white);
        }
        if (textureView != null && textureView != null) {
            // A player error on resume is shown as a generic toast instead of propagating out of
            // the lifecycle callback.
            try {
                textureView.onResume();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
            }
        }
        KeybordUtils.hideKeyboard(getActivity());
    }

    private void extractDominantColor() {
        ExtractDominantColor extractDominantColor = new ExtractDominantColor();
        // executeParallel runs the task on the thread pool instead of queueing it behind other
        // AsyncTasks on the serial executor.
        AsyncTaskCompat.executeParallel(extractDominantColor, CreateGossipManager.getInstance().getImageFile());
    }

    /**
     * The image is always the first parameter and the video the second, which UploadDataToAmazon
     * reads back through params.length.
     */
    private void uploadDataToAmason(File imageFile, File videoFile) {
        UploadDataToAmazon uploadDataToAmazon = new UploadDataToAmazon();
        if (videoFile != null) {
            AsyncTaskCompat.executeParallel(uploadDataToAmazon, imageFile, videoFile);
        } else {
            AsyncTaskCompat.executeParallel(uploadDataToAmazon, imageFile);
        }
    }

    @Override
    public void onPause() {
        if (textureView != null) {
            try {
                textureView.onPause();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
            }
        }

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.toolbar_img_right:
                // Publishing only continues when updateListTags() returns false; what that result
                // means is decided in the base class.
                if(!updateListTags())
                {
                    // In app variants 1 and 3 at least one tagged contact is required; otherwise
                    // the search view is shaken and the break stops the publish.
                    if((listContactsChecked==null || listContactsChecked.size()==0)
                            && (SplashActivity.GOSSIP_APP == 1
                            || SplashActivity.GOSSIP_APP == 3))
                    {
                        Toast.makeText(getActivity(), R.string.UserTagMandatory, Toast.LENGTH_SHORT).show();
                        // Offsets in pixels swing left and right with a shrinking amplitude (25,
                        // 15, 6) and end at 0, so the view settles back in place.
                        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(mSearchView, "translationX", 0,25,-25,25,-25,15,-15,6,-6,0);
                        mAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        mAnimator.start();
                        break;
                    }
                    if (NetworkUtils.isInternetExist(getActivity())) {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }

                        // A fresh, unsaved Gossip is created before the upload starts because the
                        // upload task writes its image and video paths straight onto this object.
                        gossipItem = ParseObject.create(Gossip.class);
                        uploadDataToAmason(CreateGossipManager.getInstance().getImageFile(), CreateGossipManager.getInstance().getVideoFile());
                    } else {
                        // The dialog is only dismissed while the activity is alive and the dialog
                        // is actually showing.
                        if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).onNetworkUnavailable();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void updateTitleText(MainActivity mainActivity) {
        mainActivity.updateTextTitle(R.string.TitleCreateProof, (SplashActivity.GOSSIP_APP == 3) ? R.color.text_grey_dark: R.color.color_white);
    }

    /**
     * Produces the image's average colour as a hex string, then fills in and saves the gossip on
     * the main thread.
     */
    private class ExtractDominantColor extends AsyncTask<File, Integer, String> {
        @Override
        protected String doInBackground(File... params) {
            Bitmap bmp;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferQualityOverSpeed = false;
            // A sample size of 4 decodes a quarter of the width and height, so a 4000x3000 file
            // becomes a 1000x750 bitmap with a sixteenth of the pixels to sum.
            options.inSampleSize = 4;
            bmp = BitmapFactory.decodeFile(params[0].getAbsolutePath(), options);

            // A file that cannot be decoded falls back to white, which onPostExecute trims from
            // "ffffffff" to "ffffff".
            if (bmp == null) return Integer.toHexString(Color.WHITE);

            int R = 0, G = 0, B = 0;
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int n = width * height;

            // Channel sums are kept in int; for 1000x750 pixels each sum is at most 750000 x 255 =
            // 191,250,000.
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    int pixel = bmp.getPixel(x, y);
                    R += Color.red(pixel);
                    G += Color.green(pixel);
                    B += Color.blue(pixel);
                }
            }
            // calculate average
            R /= n;
            // Integer division truncates, so sums of 150,600 over 1000 pixels give 150.
            G /= n;
            B /= n;

            // Color.rgb sets alpha to 0xff, so the hex string is eight characters, for example
            // rgb(18, 52, 86) gives "ff123456".
            return Integer.toHexString(Color.rgb(R, G, B));
        }

        @Override
        protected void onPostExecute(String color) {
            // Drops the two alpha characters to leave RRGGBB, so "ff123456" is stored as "123456".
            if (color.length() == 8) color = color.substring(2);

            // Connectivity is checked again because the upload may have taken long enough for the
            // network to drop.
            if (NetworkUtils.isInternetExist(getActivity())) {
                final ParseUser user = ParseUser.getCurrentUser();

                gossipItem.setColor(color);
                gossipItem.setType(Constants.GOSSIP_TYPE.PROOF.toString());
                gossipItem.setCreatedBy(user);
                gossipItem.setText(message.getText().toString());

                // Tagged contacts are converted to JSON asynchronously, and the gossip is only
                // saved once that conversion succeeds.
                getJsonContact(new ConvertContactsToJsonListener() {
                    @Override
                    public void onConvertContactsSuccess(ArrayList<JSONObject> listContacts) {
                        gossipItem.setLinkedUsers(listContacts);

                        gossipItem.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // On success the new gossip is handed to fetchGossips and a
                                // creation event is sent; the dialog is left for that path to
                                // handle.
                                if (e == null) {
                                    fetchGossips(gossipItem);

                                    // Send event when create gossip
                                    GoogleAnalyticsEventsSender.send(
                                            application,
                                            GoogleAnalyticsEventsSender.EV_CAT_GOSSIP,
                                            GoogleAnalyticsEventsSender.EV_ACT_CREATED_GOSSIP,
                                            CreatePreuveGossipFragment.PROOF_TYPE);
                                } else {
                                    // On a save failure the dialog is closed and a generic error
                                    // alert is shown.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    e.printStackTrace();

                                    showAlertDialog(getString(R.string.ErrorTitle),
                                            getString(R.string.ErrorGeneric),
                                            getString(R.string.OK));
                                }
                            }
                        });
                    }
                });
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onNetworkUnavailable();
                }
            }
        }
    }

    /**
     * Returns the presigned URLs of the uploaded files, image first and video second, or null when
     * an S3 call fails.
     */
    private class UploadDataToAmazon extends AsyncTask<File, Integer, List<URL>> {
        @Override
        protected List<URL> doInBackground(File... params) {
            String gossipBucket = getString(R.string.gossip_bucket);
            ArrayList<URL> listUrls = new ArrayList<>();
            File videoFile = null;

            // A second parameter is only passed when a video exists, so a single parameter means
            // an image-only gossip.
            if (params.length > 1) {
                videoFile = params[1];
            }
            File imageFile = params[0];

            // Initialize Amazon client
            BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(getString(R.string.AMAZON_ACCESS_KEY), getString(R.string.AMAZON_SECRET_KEY));
            AmazonS3Client s3Client = new AmazonS3Client(basicAWSCredentials);
            s3Client.setEndpoint(getString(R.string.AMAZON_S3_ENDPOINT));

            // Check if bucket exist
            boolean isBucketExist = true;
            // If the existence check throws, isBucketExist stays true, so creation is skipped and
            // the upload is still attempted.
            try {
                isBucketExist = s3Client.doesBucketExist(gossipBucket);
            } catch (AmazonClientException e) {
                e.printStackTrace();
            }

            // If doesn't exist, create bucket
            if (!isBucketExist) {
                try {
                    // A creation failure is only logged; a failing putObject below is then caught
                    // and reported as null.
                    s3Client.createBucket(gossipBucket);
                } catch (AmazonClientException e) {
                    e.printStackTrace();
                }
            }

            // A random UUID gives each gossip unique keys, with the image and video sharing a
            // prefix, such as gossips/<uuid>-image.jpg and gossips/<uuid>-video.mp4.
            String uuid = UUID.randomUUID().toString();
            String prefixFile = "gossips/" + uuid;
            String imageFileName = prefixFile + "-image.jpg";
            String videoFileName = prefixFile + "-video.mp4";
            String imagePath = "";
            String videoPath = "";

            // Upload objects to s3 then store data in parse object
            try {
                // Upload image
                PutObjectRequest uploadImage = new PutObjectRequest(gossipBucket, imageFileName, imageFile);
                // putObject blocks until the upload finishes, which is why it runs in
                // doInBackground.
                s3Client.putObject(uploadImage);

                if (videoFile != null) {
                    // If this is a video gossip
                    PutObjectRequest  uploadVideo = new PutObjectRequest(gossipBucket, videoFileName, videoFile);
                    s3Client.putObject(uploadVideo);
                }

                // The presigned URL is only used to read back the object's path; the full URL is
                // kept in listUrls just to signal success.
                GeneratePresignedUrlRequest urlRequestImage = new GeneratePresignedUrlRequest(gossipBucket, imageFileName);
                URL urlImage = s3Client.generatePresignedUrl(urlRequestImage);
                listUrls.add(urlImage);

                imagePath = urlImage.getPath();
                // For a path-style URL with bucket "b", the path "/b/gossips/x-image.jpg" is cut
                // after "b", storing "/gossips/x-image.jpg" with its leading slash.
                int indexImagePath = imagePath.indexOf(gossipBucket) + gossipBucket.length();
                imagePath = imagePath.substring(indexImagePath);

                // The gossip is written from the background thread; it was created in onClick
                // before this task started.
                gossipItem.setImageUrl(imagePath);

                if (videoFile != null) {
                    GeneratePresignedUrlRequest urlRequestVideo = new GeneratePresignedUrlRequest(gossipBucket, videoFileName);
                    URL urlVideo = s3Client.generatePresignedUrl(urlRequestVideo);
                    listUrls.add(urlVideo);

                    videoPath = urlVideo.getPath();
                    int indexVideoPath = videoPath.indexOf(gossipBucket) + gossipBucket.length();
                    videoPath = videoPath.substring(indexVideoPath);

                    gossipItem.setVideoUrl(videoPath);
                }
            } catch (AmazonClientException e) {
                e.printStackTrace();
                // Returning null, rather than the URLs gathered so far, makes onPostExecute report
                // failure.
                listUrls = null;
            }
            return listUrls;
        }

        @Override
        protected void onPostExecute(List<URL> urls) {
            // Colour extraction, and through it the save, only starts after a successful upload,
            // so the gossip already holds its file paths when it is saved.
            if (urls != null && urls.size() > 0) {
                extractDominantColor();
            } else {
                // The dialog is only dismissed while the activity is alive and the dialog is still
                // showing, then a generic error alert is shown.
                if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlertDialog(getString(R.string.ErrorTitle),
                        getString(R.string.ErrorGeneric),
                        getString(R.string.OK));
            }
        }
    }
}
