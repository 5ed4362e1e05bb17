/*
 * Plays one video gossip item. Ion downloads the video into a new cache file named by the current
 * time plus ".mp4", while a Fresco image, post-processed by BlurFrescoTransformation, fills the
 * view. Playback starts once the file is complete and the page is current or a detail page.
 * isDownloadStarted keeps a second download from starting; downloadResult gates playback in
 * setUserVisibleHint, onResume and onCompleted; downloaded and total feed the progress wheel
 * through handlerProgressLoading. onVideoStarted swaps the wheel for the counter, and a playback
 * error shows a dialog and, inside the home feed, moves to the next item.
 */
package com.fendara.fragments.itemGossips;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.fragments.HomeListGossipFragment;
import com.fendara.fragments.dialogs.ReportDialogFragment;
import com.fendara.utils.InputOutputUtils;
import com.fendara.views.effects.BlurFrescoTransformation;
import com.fendara.views.widgets.CounterView;
import com.fendara.views.widgets.FrameVideoView;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

/**
 * Implements the video player's event callbacks, Ion's byte-progress callback and the completion
 * callback that receives the written file.
 */
public class VideoGossipFragment extends ItemGossipBaseFragment implements FrameVideoView.MediaPlayerListener, ProgressCallback, FutureCallback<File> {

    private FrameVideoView videoView;
    private Future<File> fileFuture;
    private SimpleDraweeView imageView;
    private boolean isDownloadStarted = false;
    /**
     * -1 while no download has finished, 1 once the file was written, 0 when a download ended
     * without a file.
     */
    private int downloadResult = -1;
    /**
     * Both start at 1, so the ratio shown before the first progress report is 1/1.
     */
    private float downloaded = 1, total = 1;
    private File fileTmp;

    public static VideoGossipFragment getInstance(int positionCacheGossip, boolean isMyGossipDetail, int positionItemMyGossip) {
        VideoGossipFragment fragment = new VideoGossipFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
        bundle.putInt(KEY_ITEM_MY_GOSSIP_POSITION, positionItemMyGossip);
        bundle.putInt(KEY_GOSSIP_POSITION_ITEM, positionCacheGossip);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_gossip_layout, container, false);
        videoView = (FrameVideoView) rootView.findViewById(R.id.fragment_video_gossip_textureView_video);
        imageView = (SimpleDraweeView) rootView.findViewById(R.id.fragment_video_gossip_ImageView_video);
        // The texture-view implementation is chosen before onActivityCreated attaches the
        // listener, and before any setup, onResume or onPause call reaches the view.
        videoView.setImpl(rootView.getContext(), FrameVideoView.Impl.Type.TEXTURE_VIEW);
        listTags = (ListView) rootView.findViewById(R.id.fragment_video_gossip_list_tags);
        progressBar = (ProgressMaterialWheel) rootView.findViewById(R.id.fragment_welcome_progress);

        counterView = (CounterView) rootView.findViewById(R.id.fragment_video_gossip_layout_included);
        // Same counter set-up per GOSSIP_APP as the text page, but without a tap listener.
        if (SplashActivity.GOSSIP_APP == 1 ||
                SplashActivity.GOSSIP_APP == 3) {
            counterView.setProgressVisible(!isMyGossipDetail);
        } else if (SplashActivity.GOSSIP_APP == 2) {
            counterView.setVisibility(View.GONE);
        }

        // Waits for the first layout so that the view's width and height are known for
        // ResizeOptions. The listener removes itself first, so it runs once. The SDK branch is
        // needed because removeOnGlobalLayoutListener only exists from JELLY_BEAN on.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // If the fragment is detached or not visible at that first layout, the
                        // image is never requested, because the listener is already gone.
                        if (!isDetached() && isVisible()) {
                            // The image path is appended to the Amazon_URL string resource.
                            // Passing the old controller lets Fresco reuse it instead of building
                            // the view's pipeline from scratch.
                            Uri uri = Uri.parse(getString(R.string.Amazon_URL) + gossipItem.getImageUrl());
                            ImageRequest imageRequest = ImageRequestBuilder
                                    .newBuilderWithSource(uri)
                                    .setProgressiveRenderingEnabled(true)
                                    .setAutoRotateEnabled(true)
                                    .setLocalThumbnailPreviewsEnabled(true)
                                    .setPostprocessor(new BlurFrescoTransformation(getActivity(), 25))
                                    .setResizeOptions(new ResizeOptions(imageView.getWidth(), imageView.getHeight()))
                                    .build();

                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest)
                                    .setOldController(imageView.getController())
                                    .build();
                            imageView.setController(controller);
                        }
                    }
                });


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        videoView.setMediaPlayerListener(this);

        // Flag on the base class marking this page as a video page.
        isVideoFragment = true;

        // The name changes on every call, so the file normally does not exist yet. The check below
        // then clears isDownloadStarted and a fresh download begins.
        String fileName = System.currentTimeMillis() + ".mp4";
        fileTmp = new File(InputOutputUtils.getCacheAppDirectory(getActivity()), fileName);
        fileTmp.setReadable(true, true);
        fileTmp.setWritable(true, true);

        if (fileTmp == null || !fileTmp.exists() || !fileTmp.canRead()) {
            isDownloadStarted = false;
        }
        Log.e("reppp", "isDownloadStarted: " + isDownloadStarted);

        if (!isDownloadStarted) {
            downloadVideo();
        }

        // The watched count is shown only on a detail page with a non-empty list.
        if (isMyGossipDetail && gossipItem.getWatched() != null && gossipItem.getWatched().size() > 0) {
            counterView.setProgress(gossipItem.getWatched().size());
        }
    }

    /**
     * Nothing starts when detached or without an item. Ion writes the body to fileTmp, reports to
     * onProgress, and finishes in onCompleted. A started download is marked at once, so showing
     * the page meanwhile does not start a second one into the same file.
     */
    private void downloadVideo() {
        if (getActivity() == null || gossipItem == null) {
            return;
        }
        String url = getString(R.string.Amazon_URL) + gossipItem.getVideoUrl();
        Log.e("reppp", "url: " + url);
        // The future is kept so that hiding the page or destroying the view can cancel the
        // transfer.
        fileFuture = Ion.with(getActivity())
                .load(url)
                .progress(this)
                .write(fileTmp)
                .setCallback(this);
        isDownloadStarted = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateToolbarBtnLeft(-1, false, null);
                // The report button opens ReportDialogFragment with this item and the counter's
                // current progress.
                mainActivity.updateToolbarBtnRight(R.drawable.ic_report, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportDialogFragment reportfrag = new ReportDialogFragment(gossipItem, counterView.getProgress());
                        reportfrag.show(getActivity().getSupportFragmentManager(), "TAG_REPORT_DIALOG");
                    }
                });
                mainActivity.updateToolbarBlackLogo();

            }
            Log.e("reppp", "isDownloadStarted: " + isDownloadStarted + "videoView not null: " + String.valueOf(videoView != null));
            if (videoView != null) {
                videoView.setMediaPlayerListener(this);
                // Plays only when the download finished with a readable file and this is the
                // current page or a detail page. Otherwise it starts a download if none is marked
                // as running.
                if (fileTmp != null && fileTmp.exists() && fileTmp.canRead() && downloadResult == 1 && (isCurrentPage(position) || isMyGossipDetail)) {
                    try {
                        videoView.onResume();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
                    }
                } else if (!isDownloadStarted) {
                    downloadVideo();
                }
            }


        } else {
            // Leaving the page stops playback and the counter, cancels the download and deletes
            // the temp file, so coming back downloads it again.
            if (videoView != null) {
                try {
                    videoView.onPause();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
                }
            }

            cancelCounterThread();
            if (fileFuture != null)
                fileFuture.cancel(true);
            if (fileTmp != null && fileTmp.exists())
                new InputOutputUtils().deleteAllFiles(fileTmp);
            isDownloadStarted = false;
        }
    }

    @Override
    public void onPause() {
        // Pausing the fragment always pauses playback, whatever the visibility state.
        if (videoView != null) {
            if (videoView != null) {
                try {
                    videoView.onPause();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onVideoStarted() {
        Log.e("reppp", "onVideoStarted");
        // Once frames play, the download wheel is hidden and the counter shown; the counter thread
        // runs only outside detail pages.
        progressBar.setVisibility(View.GONE);
        counterView.setVisibility(View.VISIBLE);
        if (!isMyGossipDetail)
            createCounterThread();
    }

    @Override
    public void onVideoCompleted() {

    }

    @Override
    public void onVideoError(Exception exception) {
        Log.e("reppp", "onVideoError");
        if (getActivity() != null) {
            new MaterialDialog.Builder(getActivity())
                    .content(exception.getLocalizedMessage())
                    .positiveText(R.string.OK)
                    .autoDismiss(true)
                    .show();
        }

        // Outside detail pages the counter stops, and when the parent is HomeListGossipFragment
        // the feed skips to the next item.
        if (!isMyGossipDetail) {
            cancelCounterThread();
            if (getParentFragment() != null && getParentFragment() instanceof HomeListGossipFragment) {
                HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
                homeListGossipFragment.goToNextFragment();
            }
        }
    }

    @Override
    public void onProgress(long downloaded, long total) {
        // Any progress report also marks the download as started, and setUserVisibleHint then
        // skips launching another.
        isDownloadStarted = true;
        this.downloaded = downloaded;
        this.total = total;

        // Progress is forwarded through the handler rather than drawn here. The wheel updates only
        // while the page is visible or a detail page, is current or a detail page, and the wheel
        // itself is still visible.
        if (progressBar != null && !isDetached() && (isVisibleToUser || isMyGossipDetail) && (isCurrentPage(position) || isMyGossipDetail) && progressBar.getVisibility() == View.VISIBLE) {
            handlerProgressLoading.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCompleted(Exception e, File file) {
        // Success means the written file exists. The player is then set up from fileTmp and
        // resumed at once if the page still qualifies. A missing file sets downloadResult to 0,
        // and any exception is only printed.
        if (file != null && file.exists()) {
            downloadResult = 1;
            videoView.setup(Uri.fromFile(fileTmp));
            if (!isDetached() && videoView != null && (isVisibleToUser || isMyGossipDetail) && fileTmp != null && fileTmp.exists() && fileTmp.canRead() && (isCurrentPage(position) || isMyGossipDetail) && videoView != null) {
                try {
                    videoView.onResume();
                } catch (Exception exc) {
                    Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            downloadResult = 0;
        }
        if (e != null) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same playback gate as setUserVisibleHint, so returning to the activity restarts only a
        // finished download on the current page.
        if (videoView != null && fileTmp != null && fileTmp.exists() && fileTmp.canRead() && downloadResult == 1 && (isCurrentPage(position) || isMyGossipDetail) && videoView != null) {
            try {
                videoView.onResume();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Tearing down the view cancels any transfer and deletes the temp file, so each created
        // view downloads into its own new file.
        if (fileFuture != null)
            fileFuture.cancel(true);
        if (fileTmp != null) {
            fileTmp.delete();
        }
        super.onDestroyView();
    }

    /**
     * A Handler built with no looper binds to the thread that creates the fragment. setProgress
     * gets the fraction done, for example 2,500,000 of 10,000,000 bytes gives 0.25.
     */
    Handler handlerProgressLoading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressBar != null && !isDetached() && (isVisibleToUser || isMyGossipDetail) && (isCurrentPage(position) || isMyGossipDetail) && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(downloaded / total);
            }

        }
    };
}
