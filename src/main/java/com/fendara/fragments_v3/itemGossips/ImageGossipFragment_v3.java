/*
 * Shows one image gossip with its title, image, tag list, counter view and an anonymous comment
 * thread, and lets the user post comments. getInstance stores only cache positions and flags;
 * onCreateView binds the views and defers the image load until layout, onActivityCreated asks
 * FetchCommentsManager for the comments, and onFetchSuccess rebuilds the thread through
 * displayComment. sendParseComment shows the new row at once, saves it in the background and,
 * after a successful save, increments the gossip's commentsCount. The commenters list and
 * comm_index are shared by these paths: the first gives each commenter a stable anonymous number,
 * the second alternates row colours.
 */
package com.fendara.fragments_v3.itemGossips;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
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

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.alledex.common.GlobalUtils;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments_v3.Tab1Fragment;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.FetchCommentsManager;
import com.fendara.models.Comment;
import com.fendara.utils.StringUtils;
import com.fendara.views.widgets.CounterView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ImageGossipFragment_v3 extends ItemGossipBaseFragment implements View.OnClickListener, FetchCommentsListener{
    private final static String TAG = ImageGossipFragment_v3.class.getCanonicalName();

    private TextView gossipTitle;

    private SimpleDraweeView imgGossip;

    LinearLayout layComments, layCommentsHeader;
    ScrollView scrollComments;
    MainActivity mainActivity;
    EditText etCommentContent;
    ImageView btnSendComment;
    /**
     * Object ids of commenters in order of first appearance; an id's position plus one is its
     * anonymous number, and the list is not cleared in this class, so ids persist across fetches.
     */
    ArrayList<String> commenters;
    private TextView tvCommentsNo;
    /**
     * Counts rows added since the last non-empty fetch; its parity picks each row's background.
     */
    int comm_index = 0;

    /**
     * No gossip data goes into the bundle, only the cache position, the my-gossip flag and the
     * my-gossip item position.
     */
    public static ImageGossipFragment_v3 getInstance(int positionCacheGossip, boolean isMyGossipDetail,
                                                     int positionItemMyGossip){
        ImageGossipFragment_v3 fragment = new ImageGossipFragment_v3();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
        bundle.putInt(KEY_ITEM_MY_GOSSIP_POSITION, positionItemMyGossip);
        bundle.putInt(KEY_GOSSIP_POSITION_ITEM,positionCacheGossip);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView and onActivityCreated, so the fetch callback and
        // sendParseComment find a list.
        commenters = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar changes apply only inside MainActivity and not for the my-gossip detail view;
        // mainActivity is assigned only here, so in other cases onClick's back action does
        // nothing.
        if(getActivity() instanceof MainActivity) {
            if (!getArguments().getBoolean(KEY_IS_MY_GOSSIP_DETAIL, false)) {

                mainActivity = (MainActivity)getActivity();

                // GOSSIP_APP values 1 and 3 get a back button routed to this fragment's onClick
                // plus the right-side toolbar layout, 3 also hides the likes view, and 2 gets a
                // back button with no listener.
                if (SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) {
                    mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
                    Log.i(TAG, "Update left button TGF153");
                    mainActivity.updateToolbarRightView(R.layout.gossip_details_top_right, gossipItem);
                    if (SplashActivity.GOSSIP_APP == 3) {
                        View viewLikes = mainActivity.findViewById(R.id.tv_likes);
                        if(viewLikes != null) viewLikes.setVisibility(View.GONE);
                    }
                    mainActivity.updateTextTitle("", R.color.transparent);
                } else if (SplashActivity.GOSSIP_APP == 2) {
                    mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, null);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gossip_layout_v3, container, false);

        gossipTitle = (TextView)rootView.findViewById(R.id.fragment_image_gossip_txt_title);
        // The title is filled only if gossipItem is already present when the view is created.
        if(gossipItem != null) gossipTitle.setText(gossipItem.getText());

        imgGossip = (SimpleDraweeView) rootView.findViewById(R.id.fragment_image_gossip_img);

        listTags = (ListView) rootView.findViewById(R.id.fragment_image_gossip_list_tags);

        counterView = (CounterView) rootView.findViewById(R.id.fragment_image_gossip_layout_included);

        scrollComments = (ScrollView) rootView.findViewById(R.id.scroll_comments);
        layComments = (LinearLayout) rootView.findViewById(R.id.lay_comments);
        etCommentContent = (EditText) rootView.findViewById(R.id.et_comment_content);
        btnSendComment = (ImageView) rootView.findViewById(R.id.img_comment_sent);
        layCommentsHeader = (LinearLayout) rootView.findViewById(R.id.lay_comments_header);
        tvCommentsNo = (TextView) rootView.findViewById(R.id.tv_comments_no);

        // The tag list is hidden for GOSSIP_APP 2.
        if(SplashActivity.GOSSIP_APP == 2) listTags.setVisibility(View.GONE);

        // Load the image once the view is laid out so it can be resized to the view's dimensions
        imgGossip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the request build once, using the first
                // measured size.
                imgGossip.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Skips loading if the fragment is detached or not visible, or there is no gossip
                // to show.
                if(ImageGossipFragment_v3.this.isDetached() || !ImageGossipFragment_v3.this.isVisible() || gossipItem == null) return;

                // The full URL is the Amazon_URL string resource followed by the gossip's relative
                // image path.
                Uri uri = Uri.parse(getString(R.string.Amazon_URL)+gossipItem.getImageUrl());
                // Resizing to the view's measured width and height lets Fresco decode a bitmap no
                // larger than needed, and progressive rendering shows partial scans while the
                // image loads.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .setAutoRotateEnabled(true)
                        .setResizeOptions(new ResizeOptions(imgGossip.getWidth(), imgGossip.getHeight()))
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build();

                PipelineDraweeControllerBuilder controllerBuilder =
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest);

                DraweeController controller = controllerBuilder
                        .setControllerListener(
                                controllerListener
                        )
                        .setOldController(imgGossip.getController())
                        .build();

                imgGossip.setController(controller);
            }
        });
        setFeaturedViews(rootView);

        btnSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing; whitespace-only text is still sent.
                if(!etCommentContent.getText().toString().equals(""))
                    sendParseComment();
            }
        });
        return  rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once per activity creation with this fragment as listener, so results come back
        // through onFetchSuccess or onFetchFailed; gossipItem must already be set here.
        FetchCommentsManager.getInstance().fetchComments(getActivity(), gossipItem.getObjectId(), this);
    }

    /**
     * Turns true once Fresco sets the final image; a failed load leaves it false.
     */
    private boolean isImageLoaded = false;

    private ControllerListener controllerListener = new BaseControllerListener<ImageInfo>(){
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            isImageLoaded = true;
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the toolbar back button, registered with this listener in onResume, is acted on.
        switch(v.getId()){
            case R.id.toolbar_img_left:
                if(mainActivity != null) mainActivity.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFetchSuccess(ArrayList<Comment> parseObjects) {
        // An empty result changes nothing on screen.
        if(parseObjects.size() > 0) {
            // Rows are rebuilt from scratch: the colour counter resets and old rows are removed
            // before the list is redrawn.
            comm_index = 0;
            layCommentsHeader.setVisibility(View.VISIBLE);
            tvCommentsNo.setText(String.valueOf(parseObjects.size()));
            layComments.removeAllViews();
            for (final Comment comment : parseObjects) {
                String commenterId = ((ParseUser) comment.getCreatedBy()).getObjectId();
                // Each id is added before its row is drawn, so displayComment with now = 0 finds
                // it; e.g. authors A, B, A show as anonymous1, anonymous2, anonymous1.
                if (!commenters.contains(commenterId)) commenters.add(commenterId);
                displayComment(comment, 0);
            }
        }
    }

    @Override
    public void onFetchFailed(String error) {

    }

    /**
     * now is 0 for fetched comments and 1 for a comment just posted; it changes how the author
     * number is found and how the list scrolls.
     */
    public View displayComment(final Comment comment, int now){

        // No row is added, and comm_index is not advanced, when detached or not visible to the
        // user; the row added is returned.
        if(getActivity() == null || !getUserVisibleHint()) return null;

        final View commView = getActivity().getLayoutInflater().inflate(R.layout.item_list_comments, null);

        TextView tvSender   = (TextView) commView.findViewById(R.id.tv_anonym_sender);
        TextView tvComment  = (TextView) commView.findViewById(R.id.tv_comment_text);
        TextView tvDate     = (TextView) commView.findViewById(R.id.tv_comment_date);

        // Commenters are shown anonymously, numbered by their order of first comment
        int author_index = 0;
        String user_id = ((ParseUser)comment.getCreatedBy()).getObjectId();

        // A poster not yet in commenters gets the next number without being added, e.g. with two
        // known commenters a new one shows as anonymous3.
        if(now == 1) {
            if(!commenters.contains(user_id)) author_index = commenters.size() + 1;
            else author_index = commenters.indexOf(((ParseUser)comment.getCreatedBy()).getObjectId()) + 1;
        }
        else{
            author_index = commenters.indexOf(((ParseUser)comment.getCreatedBy()).getObjectId()) + 1;
        }

        tvSender.setText("anonymous"+String.valueOf(author_index));
        tvSender.setTextColor(Color.parseColor("#C13D4C"));
        tvComment.setText(comment.getText());
        // An unsaved comment has no creation time yet, so it shows the "now" label instead of a
        // relative time.
        if(comment.getCreatedAt() != null) tvDate.setText(StringUtils.getTimeAgo(comment.getCreatedAt().getTime(), getActivity()));
        else tvDate.setText(getString(R.string.timeline_now));
        // Even counts get the lighter background and odd counts the darker one, striping the rows.
        if(comm_index % 2 == 0) commView.setBackgroundColor(Color.parseColor("#F9F9F9"));
        else commView.setBackgroundColor(Color.parseColor("#F5F5F5"));

        comm_index ++;

        layComments.addView(commView);

        GlobalUtils.hideKeyboard(getActivity());

        // Fetched rows scroll to the bottom at once; a posted row waits for its first layout, when
        // its height joins the scroll range, then removes its listener so later layouts do not
        // scroll again.
        if(now == 0) scrollComments.fullScroll(ScrollView.FOCUS_DOWN);
        else {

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

    private void sendParseComment(){

        // Captured before the field is cleared so a failed save can put the text back.
        final String text_comment = etCommentContent.getText().toString();
        Log.i(TAG, text_comment);
        final ParseUser currentUser = ParseUser.getCurrentUser();
        final Comment comment = new Comment();
        comment.put("createdBy", currentUser);
        comment.put("linkedGossip", gossipItem);
        comment.put("text", text_comment);

        // The save runs in the background; the input is cleared and the row shown before the
        // result, and a failed save takes the row back and returns the text.
        final View posted = displayComment(comment, 1);
        comment.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    Log.i(TAG, "Comment updated");
                    // Only a saved comment bumps the gossip's counter.
                    updateParseCommentsNo(gossipItem.getObjectId());
                }
                else{
                    Log.e(TAG, "Comment failed" + e.getMessage());
                    layComments.removeView(posted);
                    etCommentContent.setText(text_comment);
                }
            }
        });
        // Cleared right away, before the save callback runs.
        etCommentContent.setText("");
        // ParseTasks.likeGossip runs only when userObjectId is not yet among the commenters and
        // the host is MainActivity.
        if(!commenters.contains(userObjectId) && getActivity() instanceof MainActivity) ParseTasks.likeGossip(gossipItem, (MainActivity)getActivity(), false);
    }

    /**
     * Looks the gossip up by objectId and raises commentsCount by 1; increment sends a relative
     * change, so two concurrent posts both count.
     */
    private void updateParseCommentsNo(String gossipId){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Gossip");
        query.whereEqualTo("objectId", gossipId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                // A failed query or no matching gossip leaves the count unchanged.
                if(e == null && list.size() > 0) {

                    ParseObject mObject = list.get(0);
                    mObject.increment("commentsCount", 1);

                    // saveEventually keeps the change queued while offline and retries it; on
                    // success Tab1Fragment.doRefresh is set.
                    mObject.saveEventually(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                Log.i(TAG, "Gossip comments updated");
                                Tab1Fragment.doRefresh = true;
                            }
                            else{
                                Log.e(TAG, "Gossip comments failed " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });

    }
}
