/*
 * Shows one text gossip: its title, a two-color gradient background built from the gossip's color
 * string, and a comment thread fetched through FetchCommentsManager with this fragment as the
 * listener. The send button saves a new comment to Parse, draws it at once through displayComment,
 * and removes it again if the save fails; after a successful save the gossip's commentsCount is
 * incremented. Commenters are shown as "anonymous" plus a number taken from their position in the
 * commenters list, which onFetchSuccess fills before each row is drawn. The toolbar setup in
 * onResume depends on SplashActivity.GOSSIP_APP and on whether the fragment shows a my-gossip
 * detail.
 */
package com.fendara.fragments_v3.itemGossips;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alledex.common.GlobalUtils;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.feature.watched.WatchedListFragment;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments_v3.Tab1Fragment;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.FetchCommentsManager;
import com.fendara.models.Comment;
import com.fendara.utils.StringUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class TextGossipFragment_v3 extends ItemGossipBaseFragment implements FetchCommentsListener {
	private static final String TAG = TextGossipFragment_v3.class
			.getCanonicalName();
	/**
	 * Set only in onResume, when the host is MainActivity and this is not a my-gossip detail;
	 * while it stays null, the back arrow in onClick does nothing.
	 */
	MainActivity mainActivity = null;

	private TextView txtTitle;

	// comment views
	private RelativeLayout parentContainer;
	ScrollView scrollComments;
	LinearLayout layComments;
	EditText etCommentContent;
	ImageView btnSendComment;
	/**
	 * Object ids of comment authors, in the order they first appear in the fetched list; a
	 * commenter's index plus one is the number shown after "anonymous". It is created in onCreate,
	 * so it outlives view recreation but starts empty for each new instance.
	 */
	ArrayList<String> commenters;

	LinearLayout layCommentsHeader;
	private TextView tvCommentsNo;

	/**
	 * Packs the three values into the argument Bundle so they are restored if the system recreates
	 * the fragment; onResume reads KEY_IS_MY_GOSSIP_DETAIL, and getArguments is non-null only for
	 * instances built here.
	 */
	public static TextGossipFragment_v3 getInstance(int positionCacheGossip,
			boolean isMyGossipDetail, int positionItemMyGossip) {
		TextGossipFragment_v3 fragment = new TextGossipFragment_v3();
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
		bundle.putInt(KEY_ITEM_MY_GOSSIP_POSITION,
				positionItemMyGossip);
		bundle.putInt(KEY_GOSSIP_POSITION_ITEM, positionCacheGossip);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commenters = new ArrayList<String>();
	}

	/**
	 * on create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_text_gossip_layout_v3,
				container, false);
		txtTitle = (TextView) rootView
				.findViewById(R.id.fragment_text_gossip_txt_title);
		listTags = (ListView) rootView
				.findViewById(R.id.fragment_text_gossip_list_tags);
		parentContainer = (RelativeLayout) rootView
				.findViewById(R.id.fragment_text_gossip_parent_container);
		// commenting views
		scrollComments = (ScrollView) rootView.findViewById(R.id.scroll_comments);
		layComments = (LinearLayout) rootView.findViewById(R.id.lay_comments);
		etCommentContent = (EditText) rootView.findViewById(R.id.et_comment_content);
		btnSendComment = (ImageView) rootView.findViewById(R.id.img_comment_sent);
		layCommentsHeader = (LinearLayout) rootView.findViewById(R.id.lay_comments_header);
		tvCommentsNo = (TextView) rootView.findViewById(R.id.tv_comments_no);
		setFeaturedViews(rootView);
		btnSendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty box is ignored; text made only of spaces still gets sent.
				if (!etCommentContent.getText().toString().equals("")) {
					sendParseComment();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		txtTitle.setText(gossipItem == null ? "" : gossipItem.getText());
		// get comments
		if (gossipItem != null) {
			// Fetching starts only once gossipItem is known; results come back through
			// onFetchSuccess or onFetchFailed.
			FetchCommentsManager.getInstance().fetchComments(getActivity(),
					gossipItem.getObjectId(), this);
		}
		String colorParse = null;
		if (gossipItem != null) {
			colorParse = gossipItem.getColor();
		}
		if (colorParse != null) {
			// The pipe is escaped because split takes a regex. Each part gets a "#" prefix, so for
			// example "ff0000|0000ff" gives a red-to-blue gradient from top-left to bottom-right;
			// any count of parts other than two leaves the layout's background as it was.
			String[] strColors = colorParse.split("\\|");
			if (strColors.length == 2) {
				// Fallback colors: Color.parseColor throws on text it cannot read, and the empty
				// catch keeps the default for that half only.
				int color1 = Color.parseColor("#cf3e4c");
				int color2 = Color.parseColor("#7e0e29");
				try {
					color1 = Color.parseColor("#" + strColors[0]);
				} catch (Exception e) {
				}
				try {
					color2 = Color.parseColor("#" + strColors[1]);
				} catch (Exception e) {
				}
				GradientDrawable gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TL_BR, new int[] { color1,
								color2 });
				gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				gradientDrawable.setCornerRadius(0f);
				parentContainer.setBackground(gradientDrawable);
			}
		}
		clearFragmentFromStack();
	}

	/**
	 * Removes the fragment tagged with WatchedListFragment's class name, if present.
	 * commitAllowingStateLoss lets this run even after the activity saved its state, at the cost
	 * that the removal may be lost if that state is restored. It then asks for a garbage
	 * collection.
	 */
	private void clearFragmentFromStack() {
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		Fragment fragment = fragmentManager
				.findFragmentByTag(WatchedListFragment.class.getName());
		if (fragment != null) {
			fragmentTransaction.remove(fragment);
		}
		fragmentTransaction.commitAllowingStateLoss();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof MainActivity && !getArguments().getBoolean(KEY_IS_MY_GOSSIP_DETAIL, false)) {
			mainActivity = (MainActivity) getActivity();
			// Apps 1 and 3 wire the back arrow to this fragment's onClick, show the gossip in the
			// right toolbar view and blank the title; app 3 also hides the likes view. App 2 shows
			// the arrow with no listener.
			if (SplashActivity.GOSSIP_APP == 1
					|| SplashActivity.GOSSIP_APP == 3) {
				mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true,
						this);
				Log.i(TAG, "Update left button TGF153");
				mainActivity.updateToolbarRightView(
						R.layout.gossip_details_top_right, gossipItem);

				if (SplashActivity.GOSSIP_APP == 3) {
					View viewLikes = mainActivity.findViewById(R.id.tv_likes);
					if (viewLikes != null) {
						viewLikes.setVisibility(View.GONE);
					}
				}
				mainActivity.updateTextTitle("", R.color.transparent);
			} else if (SplashActivity.GOSSIP_APP == 2) {
				mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true,
						null);

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_img_left:
			if (mainActivity != null) {
				mainActivity.onBackPressed();
			}
			break;
		}
	}

	/**
	 * send comments to parse
	 */
	private void sendParseComment() {
		// Captured before the box is cleared below, so the failure callback can put the same text
		// back.
		final String text_comment = etCommentContent.getText().toString();
		Log.i(TAG, text_comment);
		ParseUser currentUser = ParseUser.getCurrentUser();
		Comment comment = new Comment();
		comment.put("createdBy", currentUser);
		comment.put("linkedGossip", gossipItem);
		comment.put("text", text_comment);
		// The comment is shown immediately; a save that fails later takes it back.
		final View posted = displayComment(comment, 1);
		comment.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.i(TAG, "Comment updated");
					// The count update is a separate request, so if it fails the posted row stays.
					updateParseCommentsNo(gossipItem.getObjectId());
				} else {
					Log.e(TAG, "Comment failed" + e.getMessage());
					// The row is taken back and the text returned, so it can be sent again.
					layComments.removeView(posted);
					etCommentContent.setText(text_comment);
				}
			}
		});

		// clear text
		etCommentContent.setText("");

		// like the gossip if the user is not among the known commenters
		if (!commenters.contains(userObjectId) && getActivity() instanceof MainActivity) {
			// This runs right after the save is started, not when it ends, so the like is sent
			// even if the comment later fails to save.
			ParseTasks.likeGossip(gossipItem, (MainActivity) getActivity(),
					false);
		}
	}

	/**
	 * callback when success
	 */
	@Override
	public void onFetchSuccess(ArrayList<Comment> parse_comments) {
		// An empty result changes nothing: the header and any rows already drawn stay as they
		// were. Otherwise rows are drawn in the reverse of the received order.
		if (parse_comments.size() > 0) {
			// Resets the striping so the first redrawn row is always the lighter #F9F9F9.
			comm_index = 0;
			ArrayList<Comment> mComments = new ArrayList<Comment>();
			for (int i_cmm = parse_comments.size() - 1; i_cmm >= 0; i_cmm--) {
				mComments.add(parse_comments.get(i_cmm));
			}
			//show comments no
			layCommentsHeader.setVisibility(View.VISIBLE);
			tvCommentsNo.setText(String.valueOf(mComments.size()));
			// Clears every drawn row, including a comment just sent locally, before redrawing the
			// fetched list.
			layComments.removeAllViews();
			for (Comment comment : mComments) {
				String commenterId = ((ParseUser) comment.getCreatedBy())
						.getObjectId();
				// The id is registered before displayComment so indexOf finds it; authors A, B, A
				// are shown as anonymous1, anonymous2, anonymous1.
				if (!commenters.contains(commenterId)) {
					commenters.add(commenterId);
				}
				displayComment(comment, 0);
			}
		}
	}

	@Override
	public void onFetchFailed(String msg) {

	}

	// add comment to UI
	int comm_index = 0;

	/**
	 * Appends one comment row. Nothing is drawn when the activity is gone or the fragment is not
	 * user-visible, so such comments are skipped rather than queued. now is 1 for a comment the
	 * user just sent and 0 for a fetched one. Returns the row, or null when none is added.
	 */
	public View displayComment(Comment comment, int now) {

		if (getActivity() != null && getUserVisibleHint()) {
			final View commView = getActivity().getLayoutInflater().inflate(
					R.layout.item_list_comments, null);
			final TextView tvSender = (TextView) commView
					.findViewById(R.id.tv_anonym_sender);
			final TextView tvComment = (TextView) commView
					.findViewById(R.id.tv_comment_text);
			final TextView tvDate = (TextView) commView
					.findViewById(R.id.tv_comment_date);
			String user_id = ((ParseUser) comment.getCreatedBy()).getObjectId();
			int author_index;
			// A sender not yet in the list gets the next number, so with two known commenters the
			// new row reads anonymous3; the id is not added to the list here.
			if (now == 1) {
				if (!commenters.contains(user_id)) {
					author_index = commenters.size() + 1;
				} else {
					author_index = commenters.indexOf(((ParseUser) comment.getCreatedBy())
							.getObjectId()) + 1;
				}
			} else {
				author_index = commenters.indexOf(((ParseUser) comment.getCreatedBy())
						.getObjectId()) + 1;
			}

			tvSender.setText("anonymous" + String.valueOf(author_index));
			tvComment.setText(comment.getText());
			// A comment that has just been sent has not been saved yet, so it has no createdAt and
			// shows the "now" string instead.
			if (comment.getCreatedAt() != null) {
				tvDate.setText(StringUtils.getTimeAgo(comment.getCreatedAt()
						.getTime(), getActivity()));
			} else {
				tvDate.setText(getString(R.string.timeline_now));
			}
			// Alternates two light greys by row count; comm_index keeps growing across sent
			// comments until the next fetch resets it.
			if (comm_index % 2 == 0) {
				commView.setBackgroundColor(Color.parseColor("#F9F9F9"));
			} else {
				commView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			}
			comm_index++;
			layComments.addView(commView);

			// Hides the keyboard after every row, fetched ones included.
			GlobalUtils.hideKeyboard(getActivity());
			if (now == 0) {
				// fetched comments: scroll to the end right away
				scrollComments.fullScroll(ScrollView.FOCUS_DOWN);
			} else {
				// scrolls to the end once the new comment is laid out
				commView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						scrollComments.fullScroll(ScrollView.FOCUS_DOWN);
						commView.removeOnLayoutChangeListener(this);
					}
				});
			}
			return commView;
		}
		return null;
	}

	/**
	 * increments the gossip's comment count on parse
	 * @param gossip_id
	 */
	private void updateParseCommentsNo(String gossip_id) {
		// Looks the gossip up again by objectId rather than saving gossipItem itself. Parse's
		// increment sends a relative change, so concurrent increments from other clients add up.
		// saveEventually keeps the save queued until it can reach the server.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Gossip");
		query.whereEqualTo("objectId", gossip_id);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> gossips, ParseException e) {
				ParseObject mObject;
				// On an error or an empty result nothing happens, and the count stays unchanged.
				if (e == null && gossips.size() > 0) {
					mObject = gossips.get(0);
					mObject.increment("commentsCount", 1);
					mObject.saveEventually(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								Log.i(TAG, "Gossip comments updated");
								// Sets a flag on Tab1Fragment only after the count is saved, so
								// that screen can refresh later.
								Tab1Fragment.doRefresh = true;
							} else {
								Log.e(TAG,
										"Gossip comments failed "
												+ e.getMessage());
							}
						}
					});
				}
			}
		});
	}
}
