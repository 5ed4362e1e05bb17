/*
 * Drives a status screen nested in the gossip list. It switches between BEGIN, REFRESHING and
 * WELCOME texts, asks FetchGossipManager for gossips and hands any result to the parent
 * HomeListGossipFragment's adapter. Fetches start at once from the arrow button, from the success
 * dialog, or on resume after a stop; a message sent two seconds after the page becomes visible
 * fetches only if the screen is then REFRESHING. isHandlerFetchExecuted limits scheduling to one
 * fetch until a callback or pause, and applicationIsAlreadyStopped makes late results be dropped.
 * An empty result may offer a Facebook-linking dialog whose opt-out persists in SharedPreferences.
 */
package com.fendara.fragments.itemGossips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments.HomeListGossipFragment;
import com.fendara.fragments.dialogs.FacebookDialogFragment;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.fragments.settings.SettingsFragment;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.interfaces.FetchGossipListener;
import com.fendara.managers.FetchGossipManager;
import com.fendara.models.Gossip;
import com.parse.ParseUser;

import java.util.ArrayList;

public class BeginGossipFragment extends Fragment implements View.OnClickListener, FetchGossipListener, DialogUpdateListener {


    // UI
    private ImageView imgArrow;
    private TextView txtTitle;
    private TextView txtDescription;
    private ProgressBar progressSpinner;
    private TextView chatCounter;

    // Constants
    private final static String SCREEN_TYPE_KEY = "SCREEN_TYPE_KEY";
    private static final String TAG =  BeginGossipFragment.class.getCanonicalName();

    /**
     * Stores the screen type as its ordinal, so REFRESHING is stored as 1; onCreate maps it back
     * through values(), so reordering the enum changes what stored arguments mean.
     */
    public static BeginGossipFragment getInstance(SCREEN_TYPE screenType) {
        BeginGossipFragment fragment = new BeginGossipFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SCREEN_TYPE_KEY, screenType.ordinal());
        fragment.setArguments(bundle);
        return fragment;
    }

    public enum SCREEN_TYPE {BEGIN, REFRESHING, WELCOME}

    private GossipApplication app;
    /**
     * Used when the fragment has no arguments, and overwritten by every updateScreenType call,
     * even one made before the views exist.
     */
    private SCREEN_TYPE screenType = SCREEN_TYPE.WELCOME;

    /**
     * Each delayed message calls refreshGossips, which fetches only if the screen is still
     * REFRESHING when the message arrives.
     */
    Handler handlerRefreshGossip = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshGossips();
        }
    };

    /**
     * Created on first need and then reused, so the code can check whether it is already shown.
     */
    private FacebookDialogFragment facebookDialogFragment;
    /**
     * Cached copy of the persisted Facebook opt-out, reloaded by refreshSharedPreferencesValues.
     */
    private boolean dontShowFacebookPopup = false;
    /**
     * Set in onStop. While it is true, fetch results are discarded, and the next onResume clears
     * it and fetches again if this page is visible to the user.
     */
    private boolean applicationIsAlreadyStopped = false;
    /**
     * True while a fetch scheduled from a visibility change or a resume is outstanding; cleared by
     * either fetch callback and by onPause.
     */
    private boolean isHandlerFetchExecuted = false;

    private BroadcastReceiver mLocalEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Count for the chat badge; setChatContainer hides the badge when it is zero or less.
     */
    private int counterGossipsPrivateChat = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, pairing the receiver with the fragment's
        // create-to-destroy span.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mLocalEventReceiver,
                new IntentFilter("layer_has_authenticated_event"));
        if (getArguments() != null) {
            int position = getArguments().getInt(SCREEN_TYPE_KEY,
                    SCREEN_TYPE.WELCOME.ordinal());
            // An ordinal outside the enum's range would throw here.
            screenType = SCREEN_TYPE.values()[position];
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A refresh still queued would fetch for a screen that is gone.
        handlerRefreshGossip.removeMessages(0);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalEventReceiver);
    }

    @Override
    public void onUpdateDialogListener(String dialogTag) {
        // The success dialog tag, matched ignoring case, puts the screen in REFRESHING and fetches
        // at once, with no two-second delay.
        if (dialogTag != null && dialogTag.equalsIgnoreCase("TAG_SUCCESS_DIALOG")){
            // Update screen
            updateScreenType(SCREEN_TYPE.REFRESHING);
            // Try to fetch gossip
            FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
        }
    }

    @Override
    public void onDismissDialogListener(String dialogTag, boolean makeNotVisibleAnyMore) {
        // The opt-out is written only when the user asked not to see the dialog again; commit
        // writes synchronously.
        if(getActivity() != null && dialogTag != null &&dialogTag.equalsIgnoreCase("TAG_CONNECT_DIALOG") && makeNotVisibleAnyMore){
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.SharedPrefDontShowConnect), true);
            editor.commit();
        }

        // The Facebook opt-out uses its own key, which refreshSharedPreferencesValues reads back
        // into dontShowFacebookPopup.
        if(getActivity() != null && dialogTag != null &&dialogTag.equalsIgnoreCase("TAG_FACEBOOK_DIALOG") && makeNotVisibleAnyMore){
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.SharedPrefDontShowFacebook), true);
            editor.commit();
        }

        // Reloading the cached flag needs the activity, so it is skipped once the fragment is
        // detached or no longer added.
        if (isAdded() && !isDetached()){
            refreshSharedPreferencesValues();
        }
    }

    @Override
    public void onFetchGossipSuccess(ArrayList<Gossip> parseObjects) {
        Log.e("reppp" , "item: " + parseObjects.size());
        for(Gossip item : parseObjects){
            Log.e("reppp" , "item: " + item.getObjectId());
        }
        // Cleared first so the next visibility change can schedule another fetch, even when this
        // result is discarded below.
        isHandlerFetchExecuted = false;

        // A result that arrives after onStop, or while the page is detached, hidden or not
        // visible, is discarded without changing the screen type.
        if (applicationIsAlreadyStopped || isDetached() || !isVisible() || isHidden()){
            return;
        }

        // Check if there are parseobjects
        if (parseObjects == null || parseObjects.size()<=0){
            // Gossip Welcome
            updateScreenType(SCREEN_TYPE.WELCOME);
            // Only users with a phone number may see the Facebook popup
            String phone = ParseUser.getCurrentUser().getString(getString(R.string.parse_phone_label));
            // Users whose profile has no phone number never see the Facebook dialog, though the
            // screen still shows WELCOME.
            if (phone == null || phone.length() <=0){
                // Don't show Facebook popup
                return;
            }
            // Show facebook popup on certain conditions
            boolean isFacebookLinked = false;
            // Verify if Facebook is linked
            String facebookID = ParseUser.getCurrentUser().getString("facebookId");
            // A missing or whitespace-only facebookId counts as not linked.
            if (facebookID != null && facebookID.trim().length()!=0){
                isFacebookLinked = true;
            }

            if (!isFacebookLinked && !dontShowFacebookPopup) {
                if (facebookDialogFragment == null){
                    facebookDialogFragment = FacebookDialogFragment.newInstance(true, "TAG_FACEBOOK_DIALOG", this);
                }
                // Checking isVisible and isAdded keeps the reused dialog from being shown twice
                // when several empty results arrive.
                if (facebookDialogFragment != null && !facebookDialogFragment.isVisible() && !facebookDialogFragment.isAdded()){
                    facebookDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
                }
            }
            return;
        }
        
        // Gossip Begin
        updateScreenType(SCREEN_TYPE.BEGIN);
        // Add info to list
        ArrayList<Gossip> gossips = new ArrayList<Gossip>();
        for (int i = 0; i < parseObjects.size(); i++) {
            Gossip gossip = parseObjects.get(i);
            gossips.add(gossip);
        }

        // Update lists
        if (getParentFragment() instanceof HomeListGossipFragment){
            // The copied list reaches an adapter only when this fragment is nested in
            // HomeListGossipFragment.
            HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
            homeListGossipFragment.updateAdapter(gossips);
        }
    }

    @Override
    public void onFetchGossipFailed(String error) {
        isHandlerFetchExecuted = false;

        // Failures follow the same discard rule as successes.
        if (applicationIsAlreadyStopped || isDetached() || !isVisible() || isHidden()){
            return;
        }

        // Update screen
        updateScreenType(SCREEN_TYPE.WELCOME);
        // With a null error the screen still returns to WELCOME, but no dialog is shown.
        if (error!= null){
            new MaterialDialog.Builder(getActivity())
                    .content(error)
                    .positiveText(R.string.OK)
                    .autoDismiss(true)
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_begin_gossip, container, false);

        imgArrow = (ImageView) rootView.findViewById(R.id.fragment_begin_btn_arrow);
        txtTitle = (TextView) rootView.findViewById(R.id.fragment_begin_txt_title);
        txtDescription = (TextView) rootView.findViewById(R.id.fragment_begin_txt_description);
        progressSpinner = (ProgressBar) rootView.findViewById(R.id.fragment_begin_progress);
        chatCounter = (TextView) rootView.findViewById(R.id.chat_counter);
        app = (GossipApplication) getActivity().getApplication();

        imgArrow.setOnClickListener(this);

        // updateScreenType stores the type but returns early while the views are null, so a type
        // set before the view existed takes effect here.
        updateScreenType(screenType);

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            // Repeated visibility hints schedule only one delayed message until a callback or
            // onPause clears the flag.
            if (!isHandlerFetchExecuted){
                isHandlerFetchExecuted = true;
                // Try to fetch gossip (wait 2 sec before return the result)
                handlerRefreshGossip.sendEmptyMessageDelayed(0, 2000L);
            }
            // The hint can arrive before the fragment is attached, when getActivity would be null,
            // so preferences are read only once it is added.
            if (isAdded())
                refreshSharedPreferencesValues();
            updateScreenType(screenType);
            // Passing this as the listener sends the toolbar's left and right clicks to this
            // fragment's onClick.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateToolbarBtnLeft(R.drawable.ic_settings_rouge, true, this);
                mainActivity.updateToolbarBtnRight(R.drawable.ic_add_rouge, true, this);
                mainActivity.updateToolbarBlackLogo();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Try to fetch gossip (if we previously stopped the new start), on the page shown: a page
        // the pager attaches again beside the one being watched leaves the feed as it is
        if (applicationIsAlreadyStopped){
            applicationIsAlreadyStopped = false;
            if (!isHandlerFetchExecuted && getUserVisibleHint()){
                isHandlerFetchExecuted = true;
                // Update screen
                updateScreenType(SCREEN_TYPE.REFRESHING);
                // Try to fetch gossip
                FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
            }
        }

        refreshSharedPreferencesValues();

        // Here the toolbar buttons are set in BEGIN, or on the shown page, whose visibility hint
        // may have come before it was attached.
        updateScreenType(screenType);
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (screenType == SCREEN_TYPE.BEGIN || getUserVisibleHint()){
                mainActivity.updateToolbarBtnLeft(R.drawable.ic_settings_rouge, true, this);
                mainActivity.updateToolbarBtnRight(R.drawable.ic_add_rouge, true, this);
                mainActivity.updateToolbarBlackLogo();
            }
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity;
        switch (v.getId()) {
            // Left opens SettingsFragment and right opens CreateChoiceGossipFragment, each only
            // when hosted by MainActivity.
            case R.id.toolbar_img_left:
                if (getActivity() instanceof MainActivity){
                    mainActivity = (MainActivity) getActivity();
                    mainActivity.executeFragment(new SettingsFragment(), false, false, true);
                }
                break;
            case R.id.toolbar_img_right:
                if (getActivity() instanceof MainActivity){
                    mainActivity = (MainActivity) getActivity();
                    mainActivity.executeFragment(new CreateChoiceGossipFragment(), false, false, true);
                }
                break;
            case R.id.fragment_begin_btn_arrow:
                // The arrow fetches at once and leaves isHandlerFetchExecuted unset, so a delayed
                // message can still be scheduled alongside it.
                updateScreenType(SCREEN_TYPE.REFRESHING);
                // Try to fetch gossip
                FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
                break;
        }
    }

    private void setChatContainer() {
        // Hidden first, so a count of zero leaves no stale number from an earlier call.
        chatCounter.setVisibility(View.INVISIBLE);
        if(counterGossipsPrivateChat > 0){
            chatCounter.setVisibility(View.VISIBLE);
            chatCounter.setText(counterGossipsPrivateChat + "");
        }
    }

    // Update the title, description, arrow and spinner for the given screen type
    private void updateScreenType(SCREEN_TYPE screenType) {

        // The type is stored before the view check, so a change made while views are missing is
        // applied later by onCreateView or onResume.
        this.screenType = screenType;

        if (isDetached() || txtTitle == null || txtDescription == null || imgArrow == null || progressSpinner == null){
            return;
        }

        setChatContainer();

        switch(screenType){
            case BEGIN:
                txtTitle.setText(R.string.exploreNewGossip);
                txtDescription.setText(R.string.exploreNewGossipDesc);

                imgArrow.setVisibility(View.VISIBLE);
                progressSpinner.setVisibility(View.INVISIBLE);
                imgArrow.setImageResource(R.drawable.ic_up_selector);
                break;
            case REFRESHING:
                txtTitle.setText(R.string.LoadingNewGossips);
                txtDescription.setText(R.string.LoadingNewGossipsDescription);
                imgArrow.setVisibility(View.INVISIBLE);
                progressSpinner.setVisibility(View.VISIBLE);
                break;
            case WELCOME:
                txtTitle.setText(R.string.NoMoreGossips);
                txtDescription.setText(R.string.NoMoreGossipsDescription);
                imgArrow.setVisibility(View.VISIBLE);
                progressSpinner.setVisibility(View.INVISIBLE);
                imgArrow.setImageResource(R.drawable.ic_refresh);
                break;
        }
    }

    private void refreshSharedPreferencesValues() {
        // Only the Facebook opt-out is cached; the connect opt-out written in
        // onDismissDialogListener is not read here.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);
        dontShowFacebookPopup = sharedPref.getBoolean(getString(R.string.SharedPrefDontShowFacebook), false);
    }

    public void setScreenType(SCREEN_TYPE screenType){
        // Same effect as updateScreenType, so a caller can switch the screen before or after its
        // views exist.
        updateScreenType(screenType);
    }

    @Override
    public void onStop() {
        // Set before super.onStop, so results arriving after this are dropped and the next
        // onResume refetches.
        applicationIsAlreadyStopped =true;
        super.onStop();
    }

    private void refreshGossips(){
        // A delayed message that arrives after the screen moved to BEGIN or WELCOME does nothing.
        if (screenType == SCREEN_TYPE.REFRESHING)
            FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
    }

    @Override
    public void onPause() {
        // Cleared on pause so that the next resume or visibility change can schedule a fetch. A
        // delayed message already posted is still delivered, unless the fragment is destroyed.
        isHandlerFetchExecuted = false;
        super.onPause();
    }
}
