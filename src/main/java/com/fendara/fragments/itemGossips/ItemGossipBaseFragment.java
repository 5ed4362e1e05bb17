/*
 * Base fragment for one page of a gossip pager. It resolves its gossip from GossipCacheManager
 * using its arguments, fills the tag list, and runs a ten-second countdown that moves the parent
 * HomeListGossipFragment to the next page. A java.util.Timer posts a tick each second to a Handler
 * that lowers the CounterView. A separate delayed Handler message fires the page change.
 * createCounterThread starts both and cancelCounterThread stops both; subclasses call them on
 * visibility changes, and onPause keeps the elapsed time so the countdown can resume. The first
 * start also reports the gossip as watched, and for the owner's gossips the page offers deletion
 * through Parse.
 */
package com.fendara.fragments.itemGossips;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments.HomeListGossipFragment;
import com.fendara.fragments.dialogs.ReportDialogFragment;
import com.fendara.fragments_v3.dialogs.PopUpTagDialog;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.utils.StringUtils;
import com.fendara.views.adapters.FeedsTagsAdapter;
import com.fendara.views.helpers.GossipUtils;
import com.fendara.views.widgets.CounterView;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.DeleteCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGossipBaseFragment extends Fragment implements View.OnClickListener, DeleteCallback {

    private static final String TAG = ItemGossipBaseFragment.class.getSimpleName();

    protected static final String KEY_IS_MY_GOSSIP_DETAIL = "KEY_IS_MY_GOSSIP_DETAIL";
    protected static final String KEY_ITEM_MY_GOSSIP_POSITION = "KEY_ITEM_MY_GOSSIP_POSITION";

    protected static final String KEY_GOSSIP_POSITION_ITEM = "KEY_GOSSIP_POSITION_ITEM";

    /**
     * Handler message codes: 10 advances the pager, 11 lowers the counter by one.
     */
    private final int HANDLER_CODE_TO_NEXT_FRAGMENT = 10;
    private final int HANDLER_CODE_TO_UPDATE_COUNTER = 11;
    private final String TIMER_NAME = "CounterName";

    GossipApplication application;
    protected String userObjectId;
    protected Gossip gossipItem;
    protected ListView listTags;
    protected ProgressMaterialWheel progressBar;
    protected CounterView counterView;
    MainActivity mainActivity;
    protected int position = 0;
    protected boolean isVisibleToUser = false;
    protected boolean isVideoFragment = false;
    protected boolean isMyGossipDetail = false;
    /**
     * Index of this gossip in the owner's gallery, passed back through RefreshMyGossipGallery
     * after a delete. It stays -1 when not given.
     */
    private int itemMyGossipPosition = -1;
    private MaterialDialog progressDialog;
    private RefreshMyGossipGallery refreshMyGossipGallery;
    private LinearLayout gossipListTagsContainer;
    private LinearLayout featuredDetailsContainer;
    private Timer timer;
    private int positionCache = -2;
    private FeedsTagsAdapter tagsAdapter;

    /**
     * Clock time in ms when the countdown first started on this page, with 0 meaning it never
     * started. Only initTimeToNextFragment clears it, so pauses keep it.
     */
    private long startTimeToNextFragment = 0;
    /**
     * Ms from that first start to the last onPause, taken off the 10 s page delay on the next
     * start.
     */
    private long timeToNextFragment = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the arguments are read, so it logs positionCache's initial -2 together with
        // the cache size.
        Crashlytics.log(Log.ERROR, ItemGossipBaseFragment.class.getSimpleName(), String.valueOf(positionCache) + " " + String.valueOf(GossipCacheManager.getInstance().getListGossip().size()));
        if (getArguments() != null) {
            isMyGossipDetail = getArguments().getBoolean(KEY_IS_MY_GOSSIP_DETAIL, false);
            itemMyGossipPosition = getArguments().getInt(KEY_ITEM_MY_GOSSIP_POSITION, -1);
            // There is no default here, so a missing key reads as 0 and selects the first cached
            // gossip.
            positionCache = getArguments().getInt(KEY_GOSSIP_POSITION_ITEM);
            if (positionCache != -1) {
                gossipItem = GossipCacheManager.getInstance().getGossipByPosition(positionCache);
            } else  {
                gossipItem = GossipCacheManager.getInstance().getGossipItem();
            }
        }

        application = (GossipApplication) getActivity().getApplication();
        userObjectId = ParseUser.getCurrentUser().getObjectId();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listTags is bound by the subclass in onCreateView, which runs before this method.
        tagsAdapter = new FeedsTagsAdapter(getActivity(), parseTags());
        listTags.setAdapter(tagsAdapter);

    }


    @Override
    public void onClick(View view) {
        // Handles the report button the subclass puts on the toolbar. The dialog receives the
        // counter's current value along with the gossip.
        if (counterView != null) {
            ReportDialogFragment reportfrag = new ReportDialogFragment(gossipItem, counterView.getProgress());
            if (getActivity() != null)
                reportfrag.show(getActivity().getSupportFragmentManager(), "TAG_REPORT_DIALOG");
        }
    }

    @Override
    public void onPause() {
        // If the countdown never began, the start stays 0, so the page starts fresh at 10 s and is
        // marked watched when it shows.
        if (startTimeToNextFragment != 0) {
            // Example: started at T and paused at T+4000, so 4000 ms is stored and the next start
            // waits 6000 ms.
            timeToNextFragment = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - startTimeToNextFragment;
        }
        cancelCounterThread();
        super.onPause();
    }

    /**
     * Each linked user is a JSON object with a _phones array and a username. Only users for which
     * GossipUtils.hasContact returns true become a tag formatted by R.string.FormatTag. A
     * malformed entry is logged and skipped without stopping the loop. A null gossip or an empty
     * array gives an empty list.
     */
    protected ArrayList<String> parseTags() {
        ArrayList<String> tagsList = new ArrayList<>();
        if (gossipItem != null) {
            JSONArray toParse = gossipItem.getLinkedUsers();
            if (toParse != null && toParse.length() > 0) {
                for (int i = 0; i < toParse.length(); i++) {
                    try {
                        JSONObject linkedUser = toParse.getJSONObject(i);
                        if (GossipUtils.hasContact(StringUtils.toStringArray(linkedUser.getJSONArray("_phones")))) {
                            Log.i(TAG, "Contacts in yours agenda: " + linkedUser.getString("username"));
                            tagsList.add(getString(R.string.FormatTag, linkedUser.getString("username")));
                        } else {
                            Log.i(TAG, "Contacts NOT in yours agenda: " + linkedUser.getString("username"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return tagsList;
    }

    /**
     * The delay is 10000 ms minus the time already spent before a pause, so a fresh page waits
     * 10000 ms. setGossipWatched runs only on the first start, because the start time is recorded
     * once.
     */
    protected synchronized void createCounterThread() {
        createTimerCount();
        handler.sendEmptyMessageDelayed(HANDLER_CODE_TO_NEXT_FRAGMENT, 10000L - timeToNextFragment);
        Log.i(TAG, "createCounterThread " + startTimeToNextFragment);
        if (startTimeToNextFragment == 0) {
            startTimeToNextFragment = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
            setGossipWatched();
            Log.i(TAG, "setGossipWatched");
        }
    }

    /**
     * Queued ticks are removed as well, so the counter does not move after this call.
     */
    protected synchronized void cancelCounterThread() {
        removeTimerCount();
        handler.removeMessages(HANDLER_CODE_TO_NEXT_FRAGMENT);
    }

    /**
     * The counter is reset to 10 only on a fresh start; after a pause it goes on from its current
     * value. The task runs at once and then every 1000 ms, so a fresh counter shows 9 straight
     * away and reaches 0 at about nine seconds, one second before the page changes.
     */
    protected synchronized void createTimerCount() {
        if (startTimeToNextFragment == 0) {
            counterView.setProgress(10);
        }
        timer = new Timer(TIMER_NAME);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread, so it only posts a message and the view is
                // changed in the Handler.
                if (!isDetached() && isVisible() && !isHidden()) {
                    handler.sendEmptyMessage(HANDLER_CODE_TO_UPDATE_COUNTER);
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void removeTimerCount() {
        // Pending ticks are dropped first so that none lands after the timer is gone. purge then
        // clears the cancelled task from the timer's queue.
        handler.removeMessages(HANDLER_CODE_TO_UPDATE_COUNTER);
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Created with the fragment and bound to that thread's looper. It handles both the timer ticks
     * and the delayed page-change message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_CODE_TO_NEXT_FRAGMENT:
                    // Only a HomeListGossipFragment parent can advance. Under any other parent the
                    // message does nothing.
                    if (getParentFragment() != null && getParentFragment() instanceof HomeListGossipFragment) {
                        HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
                        homeListGossipFragment.goToNextFragment();
                    }
                    break;

                case HANDLER_CODE_TO_UPDATE_COUNTER:
                    if (!isMyGossipDetail) { //if it's MY detail gossip don't count down
                        // The counter stops at 0. The page change comes from the separate delayed
                        // message, not from the counter reaching zero.
                        if (counterView.getProgress() > 0) {
                            if (!isDetached() && isVisible()) {
                                counterView.setProgress(counterView.getProgress() - 1);
                            }
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Calls the Parse Cloud function named by R.string.gossip_set_watched with the gossip id,
     * passing no callback, then sends an analytics event.
     */
    protected void setGossipWatched() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gossipId", gossipItem.getObjectId());
        ParseCloud.callFunctionInBackground(getString(R.string.gossip_set_watched), params);


        GoogleAnalyticsEventsSender.send(application, GoogleAnalyticsEventsSender.EV_CAT_MY_GOSSIP, GoogleAnalyticsEventsSender.EV_ACT_OPEN_GOSSIP, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (MainActivity) getActivity();
        // Toolbar setup depends on SplashActivity.GOSSIP_APP. For 1 and 3, the owner's detail gets
        // a delete button and the white logo, and other pages get the gossip_details_top_right
        // view bound to the gossip. For 2 nothing changes.
        if(SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) {
            if (isMyGossipDetail) {
                if (getActivity() instanceof MainActivity) {
                    mainActivity.updateToolbarBtnRight(R.drawable.ic_trash_selector, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mainActivity.isFinishing()) {
                                showPromptDeleteGossipDialog();
                            }
                        }
                    });
					mainActivity.updateToolbarWhiteLogo();
                }
            } else {
                mainActivity.updateToolbarRightView(R.layout.gossip_details_top_right, gossipItem);
            }
        } else if (SplashActivity.GOSSIP_APP == 2)  {

        }


    }

    /**
     * DeleteCallback for the delete started from the prompt. On success the gallery is told which
     * item was removed, and the page closes with a back press only while it is still attached. On
     * failure the Parse error message is shown.
     */
    @Override
    public void done(ParseException e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (e == null) {
            if (refreshMyGossipGallery != null) {
                refreshMyGossipGallery.onItemRemoved(itemMyGossipPosition);
            }

            if (!isDetached() && isAdded() && !isRemoving() && getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (getActivity() != null) {
            new MaterialDialog.Builder(getActivity())
                    .content(e.getMessage())
                    .positiveText(R.string.OK)
                    .autoDismiss(true)
                    .show();
        }
    }


    public void showAlertDialogTag() {
        Log.i(TAG, "should display the dialog");
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Any popup already open under the same tag is removed in the same transaction, so only
        // one is shown; addToBackStack lets back close it.
        Fragment prev = getChildFragmentManager().findFragmentByTag(PopUpTagDialog.class.getSimpleName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PopUpTagDialog newFragment = PopUpTagDialog.newInstance(gossipItem.getObjectId(), ((ParseUser) gossipItem.getCreatedBy()).getObjectId());
        newFragment.show(ft, PopUpTagDialog.class.getSimpleName());
    }

    /**
     * Shows a progress dialog that the back button cannot dismiss and stores it in
     * progressDialog; done() dismisses it.
     */
    protected void showProgressDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.autoDismiss(true);
        builder.customView(R.layout.progress_material_view, false);
        builder.cancelable(false);
        progressDialog = builder.show();
    }

    protected void showPromptDeleteGossipDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.deleteGossip)
                .positiveText(R.string.Oui)
                .negativeText(R.string.Non)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The progress dialog cannot be cancelled, so the user stays on this page
                        // until done dismisses it.
                        showProgressDialog();
                        gossipItem.deleteInBackground(ItemGossipBaseFragment.this);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .autoDismiss(true)
                .show();
    }

    /**
     * Lets the owner's gallery drop the deleted item; it receives itemMyGossipPosition.
     */
    public interface RefreshMyGossipGallery {
        void onItemRemoved(int itemPosition);
    }

    public void setRefreshMyGossipGallery(RefreshMyGossipGallery refreshMyGossipGallery) {
        this.refreshMyGossipGallery = refreshMyGossipGallery;
    }

    /**
     * True only when the parent pager currently shows this position. Position 0, or any other kind
     * of parent, gives false.
     */
    protected boolean isCurrentPage(int position) {
        if (position != 0 && getParentFragment() != null && getParentFragment() instanceof HomeListGossipFragment) {
            HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
            if (homeListGossipFragment.getViewPagerCurrentPosition() == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // When the page is shown, the pager's current index is stored as this page's position.
        if (isVisibleToUser) {
            if (getParentFragment() != null && getParentFragment() instanceof HomeListGossipFragment) {
                HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
                position = homeListGossipFragment.getViewPagerCurrentPosition();
            }
        }
    }

    /**
     * Clears both countdown values, so the page next starts fresh at 10 s and reports itself
     * watched again.
     */
    public void initTimeToNextFragment(int position) {
        startTimeToNextFragment = 0;
        timeToNextFragment = 0;
    }

    protected void setFeaturedViews(View v) {
        gossipListTagsContainer = (LinearLayout) v.findViewById(R.id.gossip_list_tags_container);
        featuredDetailsContainer = (LinearLayout) v.findViewById(R.id.featured_details_container);
		// For GOSSIP_APP 2 both containers are hidden.
		if(SplashActivity.GOSSIP_APP == 2) {
			gossipListTagsContainer.setVisibility(View.GONE);
			featuredDetailsContainer.setVisibility(View.GONE);
		}
        // Elsewhere a featured gossip shows the featured block and hides the tag list. Otherwise
        // the reverse holds.
        else if (gossipItem != null && gossipItem.getFeatured()) {
            featuredDetailsContainer.setVisibility(View.VISIBLE);
            gossipListTagsContainer.setVisibility(View.GONE);
            TextView featuredName = (TextView) v.findViewById(R.id.featured_name);
            featuredName.setText(gossipItem.getFeaturedLinkedUserName());
            SimpleDraweeView simpleDraweeView = (SimpleDraweeView) v.findViewById(R.id.featured_image);
            String url = gossipItem.getFeaturedImageAsUrl();
            // Without a featured image URL the view is left without an image.
            if (url != null) {
                Uri uri = Uri.parse(url);
                simpleDraweeView.setImageURI(uri);
            }
        } else {
            if (featuredDetailsContainer != null) {
                featuredDetailsContainer.setVisibility(View.GONE);
            }
            gossipListTagsContainer.setVisibility(View.VISIBLE);
        }
    }

    public void shareGossip() {

        String coverURL = "";

        // Cover choice: first the relative image path joined to the base URL string resource, else
        // the full image URL, else an empty string.
        if (gossipItem.getImageUrl() != null) {
            coverURL = getString(R.string.Amazon_URL) + gossipItem.getImageUrl();
        } else if (gossipItem.getImageFullUrl() != null){
            coverURL = gossipItem.getImageFullUrl();
        }

        // The cover URL is also used as the desktop fallback link.
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("android")
                .setFeature("sharing")
                .addControlParameter("$desktop_url", coverURL);

        // The canonical id gossip/<objectId> and the gossip metadata tie the generated Branch link
        // to this gossip.
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("gossip/" + gossipItem.getObjectId())
                .setTitle(gossipItem.getText())
                .addContentMetadata("gossip", gossipItem.getObjectId())
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentImageUrl(coverURL);

        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(getActivity(),  "Gossip", gossipItem.getText())
                .setCopyUrlStyle(getResources().getDrawable(android.R.drawable.ic_menu_send),  "Copy",  "Added to clipboard")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL);

        branchUniversalObject.showShareSheet(getActivity(), linkProperties, shareSheetStyle, new Branch.BranchLinkShareListener () {
            @Override
            public void onShareLinkDialogLaunched () {
            }

            @Override
            public void onShareLinkDialogDismissed () {
            }

            @Override
            public void onLinkShareResponse ( String sharedLink, String sharedChannel, BranchError error){
            }

            @Override
            public void onChannelSelected (String channelName){
            }

        });

    }
}
