/*
 * Shows one gossip as a video page with a comment thread. onActivityCreated names a new .mp4 in
 * the app cache, streams the video into it with Ion and asks FetchCommentsManager for the
 * comments. Ion reports bytes to onProgress, which passes them to a Handler that moves the
 * progress wheel, and then reports the outcome to onCompleted, which records downloadResult and
 * hands the file to the FrameVideoView. setUserVisibleHint, onResume and onPause start or pause
 * playback as the page is paged in and out. Hiding the page cancels the download and deletes the
 * file. A new comment is shown at once, saved in the background and then counted on its Gossip
 * object.
 */
package com.fendara.fragments_v3.itemGossips;

import android.app.ProgressDialog;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.alledex.common.GlobalUtils;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.fragments.HomeListGossipFragment;
import com.fendara.fragments.dialogs.ReportDialogFragment;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments_v3.Tab1Fragment;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.FetchCommentsManager;
import com.fendara.models.Comment;
import com.fendara.utils.InputOutputUtils;
import com.fendara.utils.StringUtils;
import com.fendara.views.effects.BlurFrescoTransformation;
import com.fendara.views.widgets.CounterView;
import com.fendara.views.widgets.FrameVideoView;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one gossip's video from a private cache file and lists its comments under a blurred
 * preview image. Playback resumes only when the download finished with a file (downloadResult == 1),
 * the file is readable, and the page is the current one or a my-gossip detail.
 */
public class VideoGossipFragment_v3 extends ItemGossipBaseFragment implements FrameVideoView.MediaPlayerListener,
	                                                                 ProgressCallback,
	                                                                 FutureCallback<File>,
	                                                                 FetchCommentsListener, View.OnClickListener
{
	private static final String TAG = VideoGossipFragment_v3.class.getSimpleName();

	private FrameVideoView                      videoView;
	private SimpleDraweeView                    imageView;
	/**
	 * Distinct commenter object ids in first-seen order. A commenter's index plus one becomes the
	 * number in the "anonymousN" label built by displayComment.
	 */
	ArrayList<String> commenters;
	/**
	 * Counts rows added since the last full refresh. Its parity picks each row's background shade.
	 */
	int comm_index = 0;

	LinearLayout layComments;
	LinearLayout layCommentsHeader;
	EditText etCommentContent;
	ImageView btnSendComment;
	ScrollView scrollComments;
	ProgressDialog progressDialog;
	MainActivity mainActivity;
	private TextView tvCommentsNo;

	/**
	 * Keeps a second download from starting. downloadVideo and onProgress set it, and hiding the
	 * page clears it.
	 */
	private boolean isDownloadStarted = false;
	private int     downloadResult    = -1; //-1 not called yet, 0=error, 1=OK
	/**
	 * The cache file that Ion writes to and the player reads from. It is deleted when the page is
	 * hidden and in onDestroyView.
	 */
	private File   fileTmp;
	/**
	 * Handle on the running Ion request, kept so that hiding the page or destroying the view can
	 * cancel it.
	 */
	private Future<File> fileFuture;
	/**
	 * Both counts start at 1, so the ratio the handler reads is 1.0 before the first progress
	 * report. With 0/0 the float result would be NaN.
	 */
	private float                               downloaded = 1.0F;
	private float                               total = 1.0F;

	private TextView gossipTitle;

	/**
	 * Arguments go into the Bundle so they survive the framework recreating the fragment. The keys
	 * are constants from ItemGossipBaseFragment.
	 */
	public static VideoGossipFragment_v3 getInstance(int positionCacheGossip, boolean isMyGossipDetail, int positionItemMyGossip)
	{
		VideoGossipFragment_v3 fragment = new VideoGossipFragment_v3();

		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
		bundle.putInt(KEY_ITEM_MY_GOSSIP_POSITION, positionItemMyGossip);
		bundle.putInt(KEY_GOSSIP_POSITION_ITEM, positionCacheGossip);

		fragment.setArguments(bundle);

		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_video_gossip_layout_v3, container,
				                            false);
		gossipTitle = (TextView)view.findViewById(R.id.fragment_video_gossip_txt_title);

		// When gossipItem is not set yet, the title keeps the text from the layout.
		if(gossipItem != null)
		{
			gossipTitle.setText(gossipItem.getText());
		}

		// Get the video view and set its Impl type
		videoView = (FrameVideoView) view.findViewById(R.id.fragment_video_gossip_textureView_video);

		imageView = (SimpleDraweeView) view.findViewById(R.id.fragment_video_gossip_ImageView_video);

		// The texture-view implementation is chosen here, before onCompleted passes the downloaded
		// file to setup on this view.
		videoView.setImpl(view.getContext(), FrameVideoView.Impl.Type.TEXTURE_VIEW);

		listTags = (ListView) view.findViewById(R.id.fragment_video_gossip_list_tags);
		progressBar = (ProgressMaterialWheel) view.findViewById(R.id.fragment_welcome_progress);
		counterView = (CounterView) view.findViewById(R.id.fragment_video_gossip_layout_included);
		commenters = new ArrayList<>();
		if(SplashActivity.GOSSIP_APP == 1)
		{

		}
		else if(SplashActivity.GOSSIP_APP == 3)
		{

		}

		// Variant 2 hides the view counter. Its progress is still read for the report dialog.
		if(SplashActivity.GOSSIP_APP == 2)
		{
			counterView.setVisibility(View.GONE);
		}

		scrollComments = (ScrollView) view.findViewById(R.id.scroll_comments);
		layComments = (LinearLayout) view.findViewById(R.id.lay_comments);
		etCommentContent = (EditText) view.findViewById(R.id.et_comment_content);
		btnSendComment = (ImageView) view.findViewById(R.id.img_comment_sent);
		layCommentsHeader = (LinearLayout) view.findViewById(R.id.lay_comments_header);
		tvCommentsNo = (TextView)view.findViewById(R.id.tv_comments_no);

		// The dialog is shown right away. onVideoStarted or onDestroyView dismisses it, and it is
		// cancelable so the user can close it if the video never starts.
		progressDialog = StringUtils.createProgressDialog(getActivity());
		progressDialog.setCancelable(true);
		progressDialog.show();

		// The blurred preview waits for the first layout, because only then does imageView have a
		// real width and height for ResizeOptions. Before layout both would be 0.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself first so it runs only once. Before Jelly
						// Bean the removal method has a different name.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						else
						{
							imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}

						// If the fragment has been detached or hidden by the time layout happens,
						// no image request is made.
						if(!isDetached() && isVisible())
						{
							Uri uri = Uri.parse(getString(R.string.Amazon_URL) + gossipItem.getImageUrl());

							ImageRequest request = ImageRequestBuilder
									.newBuilderWithSource(uri)
									.setProgressiveRenderingEnabled(true)
									.setAutoRotateEnabled(true)
									.setLocalThumbnailPreviewsEnabled(true)
									.setPostprocessor(new BlurFrescoTransformation(getActivity(), 25)) //blur image
									.setResizeOptions(new ResizeOptions(imageView.getWidth(), imageView.getHeight())) //add resize image
									.build();

							// Passing the old controller lets Fresco reuse it instead of building
							// a new hierarchy.
							DraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(request)
									.setOldController(imageView.getController())
									.build();
							imageView.setController(controller);
						}
					}

				});


		btnSendComment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a fully empty field is ignored. Text of spaces alone is still sent.
				if(!etCommentContent.getText().toString().equals(""))
				{
					sendParseComment();
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The listener is attached here because the view exists by now. setUserVisibleHint
		// attaches it again each time the page is shown.
		videoView.setMediaPlayerListener(this);
		isVideoFragment = true;

		// A new name per instance, taken from the current time in milliseconds. Two pages created
		// in different milliseconds therefore never share a file.
		String fileName = System.currentTimeMillis() + ".mp4";

		fileTmp = new File(InputOutputUtils.getCacheAppDirectory(getActivity()), fileName);
		// Owner-only read and write permission on the cache file.
		fileTmp.setReadable(true, true);
		fileTmp.setWritable(true, true);

		// checks, if file not exists or isn't readable, download not started yet
		if (fileTmp == null || (!fileTmp.exists()) || (!fileTmp.canRead()))
		{
			isDownloadStarted = false;
		}
		Log.e("reppp", "isDownloadStarted: " + isDownloadStarted);
		if (!isDownloadStarted)
		{
			downloadVideo();
		}

		// Comments are fetched whatever happens to the download. The results come back through
		// onFetchSuccess or onFetchFailed.
		FetchCommentsManager.getInstance().fetchComments(getActivity(), gossipItem.getObjectId(), VideoGossipFragment_v3.this);

	}

	private void downloadVideo()
	{
		// With no activity or no gossip, nothing starts and isDownloadStarted stays false, so a
		// later setUserVisibleHint(true) tries again.
		if(getActivity() != null && gossipItem !=null)
		{
			String url = getString(R.string.Amazon_URL) + gossipItem.getVideoUrl();

			Log.e("reppp", "url: " + url);

			// Ion streams the URL into fileTmp. This fragment is both the progress callback and
			// the completion callback.
			fileFuture = Ion.with(getActivity())
					.load(url)
					.progress(this)
					.write(fileTmp)
					.setCallback(this);
			// Marked at once, so showing the page meanwhile does not start a second download.
			isDownloadStarted = true;
		}
	}

	/**
	 * The pager calls this as the page is shown or hidden, and it can do so before onCreateView.
	 * That is why videoView is checked for null.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser)
		{
			// check if the host activity is MainActivity
			if(getActivity() instanceof MainActivity)
			{
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.updateToolbarBtnLeft(-1, false, null);
				// The report button passes the counter's current progress to the dialog along with
				// the gossip.
				mainActivity.updateToolbarBtnRight(R.drawable.ic_report, true, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// show the Report Dialog
						ReportDialogFragment reportfrag = new ReportDialogFragment(gossipItem, counterView.getProgress());
						reportfrag.show(getActivity().getSupportFragmentManager(), "TAG_REPORT_DIALOG");
					}
				});
                mainActivity.updateToolbarBlackLogo();
			}
			Log.e("reppp", "isDownloadStarted: " + isDownloadStarted + "videoView not null: " +  String.valueOf((videoView != null)));
			//checks whether the video download has started
			if (videoView != null)
			{
				videoView.setMediaPlayerListener(this);

				// if download is finished and finished successfully, call the resume
				if (fileTmp != null && fileTmp.exists() && fileTmp.canRead() && downloadResult == 1 && (isCurrentPage(position) || isMyGossipDetail))
				{
					try
					{
						videoView.onResume();
					}
					catch (Exception ex)
					{
						Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
					}
				}
				// otherwise, if the download has not started, start it
				else if (!isDownloadStarted)
				{
					// Reached when the file is not ready. If a download is already running,
					// isDownloadStarted leaves it alone.
					downloadVideo();
				}
			}
		}
		else
		{
			if (videoView != null)
			{
				try
				{
					videoView.onPause();
				}
				catch (Exception ex)
				{
					Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
				}
			}

			// The view counter stops as soon as the page leaves the screen.
			cancelCounterThread();

			// cancel the download
			if (fileFuture != null)
            {
				// Passing true lets a running transfer be interrupted instead of finishing into a
				// file that is about to be deleted.
				fileFuture.cancel(true);
			}

			if (fileTmp != null && fileTmp.exists())
			{
				new InputOutputUtils().deleteAllFiles(fileTmp);
			}
			// so showing the page again downloads it again
			isDownloadStarted = false;
		}
	}


	@Override
	public void onPause()
	{
		if(videoView != null && videoView != null)
		{
			try
			{
				videoView.onPause();
			}
			catch (Exception ex)
			{
				Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
			}
		}

		// Playback is paused before the base class handles the pause.
		super.onPause();
	}

	@Override
	public void onVideoStarted()
	{
		Log.e(TAG, "onVideoStarted");
		// The first frame ends the loading state, so the wheel is hidden whatever the dialog does.
		progressBar.setVisibility(View.GONE);
		// mainActivity is assigned in onResume, so this relies on onResume having run. If the page
		// is not resumed and visible, onDestroyView dismisses the dialog later.
		if(mainActivity.isStillResumed() && isAdded() && isVisible()) {
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		}

		// The view counter runs only in the feed, not in the my-gossip detail.
		if (!isMyGossipDetail)
		{
			// create the counter thread
			createCounterThread();
		}
	}

	@Override
	public void onVideoCompleted()
	{
		Log.e(TAG, "onVideoCompleted");
	}

	@Override
	public void onVideoError(Exception exception)
	{
		Log.e(TAG, "onVideoError " + exception.getMessage());

		if(getActivity() != null)
		{
			// The error text is shown in a dialog only while the fragment still has an activity.
			new MaterialDialog.Builder(getActivity()).content(exception.getLocalizedMessage())
					.positiveText(R.string.OK)
					.autoDismiss(true)
					.show();
		}

		if (!isMyGossipDetail)
		{
			// stops the counter thread
			cancelCounterThread();

			// In the feed, a video that fails to play moves the parent list on to the next gossip.
			if (getParentFragment() != null && getParentFragment() instanceof HomeListGossipFragment)
			{
				HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
				homeListGossipFragment.goToNextFragment();
			}
		}
	}

	/**
	 * Ion calls this as bytes arrive. The wheel itself is changed through handlerProgressLoading,
	 * which runs on the thread that created it, not from this callback.
	 */
	@Override
	public void onProgress(long downloaded, long total)
	{
		// A progress report also marks the download as started, so setUserVisibleHint does not
		// launch a second one.
		isDownloadStarted = true; // downloading video started
		// Stored for the handler to read. For example, 512000 of 2048000 bytes gives a wheel value
		// of 0.25.
		this.downloaded = downloaded;
		this.total = total;

		// if progressbar is visible, send message to handlerProgressLoading for processing
		if (progressBar != null && !isDetached() && (isVisibleToUser || isMyGossipDetail) && (isCurrentPage(position) || isMyGossipDetail))
		{
			if (progressBar.getVisibility() == View.VISIBLE)
			{
				handlerProgressLoading.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Each message checks visibility again, because the page may have been hidden between sending
	 * the message and handling it.
	 */
	Handler handlerProgressLoading = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressBar != null && !isDetached() &&  (isVisibleToUser || isMyGossipDetail) && (isCurrentPage(position) || isMyGossipDetail))
			{
				if (progressBar.getVisibility() == View.VISIBLE)
				{
					// The wheel gets a fraction from 0 to 1, not a percentage.
					progressBar.setProgress(downloaded /total);
				}
			}
		}
	};

	/**
	 * Ion calls this once per download, with either a file or an exception.
	 */
	@Override
	public void onCompleted(Exception e, File file)
	{
		// If the downloaded file does not exist, downloadResult is 0, otherwise it is 1.
		if (file != null && file.exists())
		{
			downloadResult = 1;
			// The player is set up even when the page is hidden, so a later setUserVisibleHint or
			// onResume only has to resume it.
			videoView.setup(Uri.fromFile(fileTmp));

			if (!isDetached() )
			{
				// if video is visible user, call the onResume()
				if (videoView != null && (isVisibleToUser || isMyGossipDetail))
				{
					// checks whether the file exists and is readable
					if (fileTmp != null && fileTmp.exists() && fileTmp.canRead())
					{
						// Among pages that have loaded, only the one the pager is showing plays,
						// unless this is the my-gossip detail.
						if (isCurrentPage(position) || isMyGossipDetail)
						{
							if (videoView != null)
							{
								try
								{
									videoView.onResume();
								}
								catch (Exception ex)
								{
									Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			}
		} else
		{
			// Leaving downloadResult at 0 keeps onResume and setUserVisibleHint from trying to play.
			downloadResult = 0;
		}

		// The error is only logged here. downloadResult already records whether a file arrived.
		if (e != null)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Uses the same conditions as setUserVisibleHint, so returning to the app resumes the
		// video only on the current page after a successful download.
		if (videoView != null && fileTmp != null && fileTmp.exists() && fileTmp.canRead() && downloadResult == 1 && (isCurrentPage(position) || isMyGossipDetail))
		{
			if (videoView != null)
			{
				try
				{
					videoView.onResume();
				}
				catch (Exception ex)
				{
					Toast.makeText(getActivity(), R.string.ErrorGeneric, Toast.LENGTH_SHORT).show();
				}
			}
		}

		// This reference is kept for onVideoStarted and for the back button in onClick.
		mainActivity = (MainActivity)getActivity();
		if(SplashActivity.GOSSIP_APP == 1 ||  SplashActivity.GOSSIP_APP == 3)
		{
			// The fragment itself handles the left toolbar button. onClick reacts to
			// toolbar_img_left by going back.
			mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
			Log.i(TAG, "Update left button TGF153");
			mainActivity.updateToolbarRightView(R.layout.gossip_details_top_right, gossipItem);
			if(SplashActivity.GOSSIP_APP == 3)
			{
				// Variant 3 hides the likes view in the top-right layout that was just set.
				View viewLikes = mainActivity.findViewById(R.id.tv_likes);
				if (viewLikes != null)
				{
					viewLikes.setVisibility(View.GONE);
				}
			}
			mainActivity.updateTextTitle("",   R.color.transparent);
		}
	}

	@Override
	public void onDestroyView()
	{
		// The request is cancelled before the file is deleted, so no write follows the delete.
		if (fileFuture != null)
		{
			fileFuture.cancel(true);

		}

		//deletes file after the watch video
		if (fileTmp != null)
		{
			fileTmp.delete();
		}

		// the loading dialog goes with the page, whether or not the video started
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		super.onDestroyView();
	}


	@Override
	public void onFetchSuccess(ArrayList<Comment> parseObjects)
	{
		// An empty list leaves the header hidden and the current rows unchanged.
		if(parseObjects.size() > 0)
		{
			// The row count restarts so shading starts again, and the old rows are removed so a
			// second fetch does not show them twice.
			comm_index = 0;
			layCommentsHeader.setVisibility (View.VISIBLE);
			tvCommentsNo.setText(String.valueOf(parseObjects.size()));
			layComments.removeAllViews();
			for(Comment comment: parseObjects)
			{
				// All authors are recorded before their rows are drawn, so each lookup finds a
				// match. For example, authors A, B, A are labelled anonymous1, anonymous2,
				// anonymous1.
				String commenterId = ((ParseUser) comment.getCreatedBy()).getObjectId();
				if(!commenters.contains(commenterId)) commenters.add(commenterId);
				displayComment(comment, 0);
			}
		}
	}

	@Override
	public void onFetchFailed(String error)
	{

	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.toolbar_img_left:
				if(mainActivity != null)
				{
					mainActivity.onBackPressed();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the row added, or null when none is.
	 */
	public View displayComment(Comment comment, int now){
		// Rows are added only while the page is visible to the user. Otherwise the method returns
		// null.
		if(getActivity() != null && getUserVisibleHint())
		{
			final View commView = getActivity().getLayoutInflater().inflate(R.layout.item_list_comments, null);
			TextView tvSender = (TextView) commView.findViewById(R.id.tv_anonym_sender);
			TextView tvComment = (TextView) commView.findViewById(R.id.tv_comment_text);
			TextView tvDate = (TextView) commView.findViewById(R.id.tv_comment_date);
			int author_index;
			String user_id = ((ParseUser) comment.getCreatedBy()).getObjectId();
			// A new comment (now 1) from an author not yet in the list gets commenters.size()+1.
			// With two known commenters, a newcomer becomes anonymous3, but is not added to
			// commenters here.
			if(now == 1){
				if(!commenters.contains(user_id)) author_index = commenters.size()+1;
				else  author_index = commenters.indexOf(((ParseUser) comment.getCreatedBy()).getObjectId()) +1;
			}
			else  author_index = commenters.indexOf(((ParseUser) comment.getCreatedBy()).getObjectId()) +1;
			// Fetched comments (now 0) always have their author in commenters by this point, so
			// the index plus one is at least 1.
			tvSender.setText("anonymous" + String.valueOf(author_index));
			tvSender.setTextColor(Color.parseColor("#C13D4C"));
			tvComment.setText(comment.getText());


			// An unsaved comment has no creation time yet, so it shows the "now" string.
			if(comment.getCreatedAt() != null)
			{
				tvDate.setText(StringUtils.getTimeAgo(comment.getCreatedAt().getTime(), getActivity()));
			}
			else
			{
				tvDate.setText(getString(R.string.timeline_now));
			}
			// Even counts get the first shade and odd counts the second, so the rows alternate.
			if(comm_index % 2 == 0)
			{
				commView.setBackgroundColor(Color.parseColor("#F9F9F9"));
			}
			else
			{
				commView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			}
			comm_index++;

			layComments.addView(commView);
			GlobalUtils.hideKeyboard(getActivity());
			// Fetched rows scroll at once. A new row waits for its first layout, since scrolling
			// earlier would stop short of it, and the listener removes itself so it scrolls only
			// once.
			if(now == 0) scrollComments.fullScroll(ScrollView.FOCUS_DOWN);
			else
			{
				commView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						scrollComments.fullScroll(ScrollView.FOCUS_DOWN);
						commView.removeOnLayoutChangeListener(this);
					}
				});
			}
			return commView;
		}
		return null;
	}

	private void sendParseComment(){
		// The text is captured before the field is cleared, so a failed save can put it back.
		final String text_comment = etCommentContent.getText().toString();
		Log.i(TAG, text_comment);
		ParseUser currentUser = ParseUser.getCurrentUser();
		// The comment is linked to the current user and the gossip. displayComment reads the
		// createdBy value to pick the label.
		Comment comment = new Comment();
		comment.put("createdBy", currentUser);
		comment.put("linkedGossip", gossipItem);
		comment.put("text", text_comment);
		// The comment appears before the save is confirmed. A failed save takes the row back and
		// returns the text, so it can be sent again.
		final View posted = displayComment(comment, 1);
		comment.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				if(e == null)
				{
					Log.i(TAG, "Comment updated");
					// The stored comment count goes up only after the comment itself has saved.
					updateParseCommentsNo( gossipItem.getObjectId());
				}
				else
				{
					Log.e(TAG, "Comment failed" + e.getMessage());
					layComments.removeView(posted);
					etCommentContent.setText(text_comment);
				}
			}
		});
		// The field is cleared while the save runs. The failure branch of the callback restores
		// the text.
		etCommentContent.setText("");
		if(!commenters.contains(userObjectId) && getActivity() instanceof MainActivity)
		{
			// The cast needs a MainActivity host, which the instanceof check makes sure of.
			ParseTasks.likeGossip(gossipItem, (MainActivity) getActivity(), false);
		}
	}

	/**
	 * Finds the Gossip row by objectId and raises its commentsCount by one. Parse's increment
	 * applies on the server, and saveEventually queues the save if it cannot be sent now.
	 */
	private void updateParseCommentsNo(String gossipId)
	{
		//set the comments counter in Parse DB
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Gossip");
		query.whereEqualTo("objectId", gossipId);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> list, ParseException e) {
				// With an error or no matching row, the count is left unchanged.
				if (e == null && list.size() > 0) {
					final ParseObject mObject = list.get(0);
					mObject.increment("commentsCount", 1);
					mObject.saveEventually(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								Log.i(TAG, "Gossip comments updated");
								// Flags Tab1Fragment to refresh so its lists pick up the new
								// count.
								Tab1Fragment.doRefresh = true;
							} else {
								Log.e(TAG, "Gossip comments failed " + e.getMessage());
							}
						}
					});
				}
			}
		});
	}
}
