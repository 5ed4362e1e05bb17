/*
 * Shows the user's own gossip list in a tab nested inside a parent fragment of MainActivity,
 * loading it through FetchGossipManager and falling back to the list held by GossipCacheManager.
 * onResume either shows the cached list or starts a fetch, depending on the static doRefresh flag,
 * which onResume clears and onDestroy sets again. The fetch callbacks switch between the list and
 * a "no gossip" panel through updateScreenType. An empty result also starts polling
 * GossipApplication for contacts through contactsHandler, and may show a contacts dialog and a
 * Facebook-link dialog. Dialog callbacks store "don't show again" choices in SharedPreferences,
 * and refreshSharedPreferencesValues reads one of them back into dontShowFacebookPopup.
 */
package com.fendara.fragments_v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments.dialogs.FacebookDialogFragment;
import com.fendara.fragments.settings.SettingsFragment;
import com.fendara.fragments_v3.dialogs.ContactsFragmentDialog;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.interfaces.FetchGossipListener;
import com.fendara.managers.FetchGossipManager;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.fendara.views.ListGossipsAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;

public class Tab1Fragment extends Fragment implements View.OnClickListener, FetchGossipListener, DialogUpdateListener {

    private static final String TAG = Tab1Fragment.class.getCanonicalName();

    private TextView txtTitle, txtDescription;
    private ImageView imgRefresh;
    private FacebookDialogFragment facebookDialogFragment;

    private ProgressBar progressSpinner;

    SwipeRefreshLayout swipeLay;
    ListView listGossips;
    ListGossipsAdapter mAdapter;
    RelativeLayout layoutNoGossip;
    /**
     * Position of the last gossip opened from the list; onResume scrolls back to it only when no
     * refresh was requested.
     */
    int listPos;
    /**
     * Static, so it is shared by every instance and survives recreation. True makes the next
     * onResume fetch from the network, and it starts true so the first resume always fetches.
     * onResume sets it false at its end and onDestroy sets it true again; being public, other code
     * can also set it to force a fetch.
     */
    public static boolean doRefresh = true;
    MainActivity mainActivity;

    /**
     * contactsPhones and contactsNames are filled side by side, so index i in each refers to the
     * same contact in mContacts.
     */
    ArrayList<InternalContact> mContacts;
    ArrayList<String> contactsPhones;
    ArrayList<String> contactsNames;

    FrameLayout layNotifications;

    /**
     * Each message reads the application's contact list. While that list is null, the handler
     * schedules itself again 1500 ms later, so it polls every 1.5 s until contacts exist or the
     * fragment loses its activity, which ends the polling.
     */
    Handler contactsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() != null) {
                mContacts = ((GossipApplication) getActivity()
                        .getApplication()).getContacts();
                if (mContacts == null) {
                    // Contacts not loaded yet, poll again later
                    contactsHandler.sendEmptyMessageDelayed(0, 1500);
                } else {
                    contactsPhones = new ArrayList<String>();
                    contactsNames = new ArrayList<String>();
                    for (int i = 0; i < mContacts.size(); i++) {
                        // Only the first number of each contact is taken, which keeps one phone
                        // entry per name.
                        contactsPhones.add(mContacts.get(i).numbers.get(0).number);
                        contactsNames.add(mContacts.get(i).name);
                    }

                    // Check for results
                    if (contactsPhones != null && contactsPhones.size() > 0
                            && contactsNames != null && contactsNames.size() > 0)
                        if (mainActivity.isStillResumed() && !isDetached() && isVisible() && !isHidden()) {
                            showAlertDialogContacts();
                        }
                }
            }
        }
    };

    /**
     * In-memory copy of the Facebook "don't show again" preference, reloaded in onResume and after
     * any dialog dismissal, and checked before the Facebook dialog is offered.
     */
    private boolean dontShowFacebookPopup = false;

    /**
     * States of the panel shown in place of the list: BEGIN shows the list itself, REFRESHING
     * shows a spinner, WELCOME shows an empty message with a refresh arrow.
     */
    public enum SCREEN_TYPE {
        BEGIN, REFRESHING, WELCOME;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is reached through the parent fragment, so this fragment must be added as a
        // child fragment before onCreate runs.
        mainActivity = (MainActivity) getParentFragment().getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tab1, container, false);

        imgRefresh = (ImageView) rootView.findViewById(R.id.fragment_begin_btn_arrow);
        txtTitle = (TextView) rootView.findViewById(R.id.fragment_begin_txt_title);
        txtDescription = (TextView) rootView.findViewById(R.id.fragment_begin_txt_description);
        progressSpinner = (ProgressBar) rootView.findViewById(R.id.fragment_begin_progress);
        swipeLay = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_lay);
        listGossips = (ListView) rootView.findViewById(R.id.list_gossips);
        layoutNoGossip = (RelativeLayout) rootView.findViewById(R.id.lay_no_gossips);
        layNotifications = (FrameLayout) rootView.findViewById(R.id.frame_notifications);

        imgRefresh.setOnClickListener(this);

        swipeLay.setColorSchemeResources(R.color.red_gossip, R.color.red_gossip_40Percent_alpha, R.color.pink);
        // Pull-to-refresh starts a fetch with this fragment as listener; onFetchGossipSuccess and
        // onFetchGossipFailed turn the spinner off again.
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                swipeLay.setRefreshing(true);
                FetchGossipManager.getInstance().fetchGossips(getActivity(), Tab1Fragment.this);
            }
        });

        listGossips.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Gossip gossip = (Gossip) parent.getAdapter().getItem(position);
                if (gossip != null && gossip.getObjectId() != null) {
                    // MainActivity opens the tapped gossip, and its position is kept so the list
                    // can scroll back to it when this tab resumes without a refresh.
                    mainActivity.loadGossip(gossip, position);
                    listPos = position;
                }
            }
        });

        return rootView;
    }

    /**
     * Only the success dialog, matched ignoring case, switches to the loading panel and fetches
     * again; any other tag is ignored.
     */
    @Override
    public void onUpdateDialogListener(String dialogTag) {
        if (dialogTag != null && dialogTag.equalsIgnoreCase("TAG_SUCCESS_DIALOG")) {

            updateScreenType(Tab1Fragment.SCREEN_TYPE.REFRESHING);
            FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
        }

    }

    @Override
    public void onDismissDialogListener(String dialogTag, boolean makeNotVisibleAnyMore) {

        // A "don't show again" choice is stored per dialog tag, and only when
        // makeNotVisibleAnyMore is true; commit writes the value synchronously.
        if (getActivity() != null && dialogTag != null && dialogTag.equalsIgnoreCase("TAG_CONNECT_DIALOG") && makeNotVisibleAnyMore) {

            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.SharedPrefDontShowConnect), true);
            editor.commit();
        }
        if (getActivity() != null && dialogTag != null && dialogTag.equalsIgnoreCase("TAG_FACEBOOK_DIALOG") && makeNotVisibleAnyMore) {

            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.SharedPrefDontShowFacebook), true);
            editor.commit();
        }

        // Reloading right away means the next empty fetch already respects a just-saved Facebook
        // choice.
        if (isAdded() && !isDetached()) {
            refreshSharedPreferencesValues();
        }



    }

    @Override
    public void onFetchGossipSuccess(ArrayList<Gossip> parseObjects) {

        Log.d(TAG, "onFetchGossipSuccess, size = " + parseObjects.size());

        // The pull-to-refresh spinner is stopped whether or not the fragment is visible.
        if (swipeLay.isRefreshing())
            swipeLay.setRefreshing(false);

        // Non-empty results go into the cache even when the fragment is off screen, so a later
        // onResume with doRefresh false can show them; an empty result leaves the previous cache
        // in place.
        if (parseObjects != null && parseObjects.size() > 0) {
            GossipCacheManager.getInstance().setListGossip(parseObjects);
        }

        if (!this.isDetached() && this.isVisible() && !isHidden()) {

            if (parseObjects != null && parseObjects.size() > 0)
                populateList(parseObjects);
            else {

                // Empty result: the welcome panel is shown and one message starts the contacts
                // poll described at contactsHandler.
                updateScreenType(SCREEN_TYPE.WELCOME);
                contactsHandler.sendEmptyMessage(0);

                String phone = ParseUser.getCurrentUser().getString(getString(R.string.parse_phone_label));
                boolean mobileIsAvailable = false;
                if (phone != null && phone.length() > 0)
                    mobileIsAvailable = true;

                // The Facebook prompt needs a phone stored on the current Parse user, a facebookId
                // that is null or blank, and no stored opt-out. For example, phone set and
                // facebookId of only spaces counts as not linked, so the dialog is offered.
                if (mobileIsAvailable) {
                    String facebookID = ParseUser.getCurrentUser().getString("facebookId");
                    boolean facebookIsLinked = facebookID != null && facebookID.trim().length() != 0;

                    if (!facebookIsLinked && !dontShowFacebookPopup) {
                        // One dialog instance is created lazily and reused; it is shown only while
                        // the activity is resumed and the dialog is not already added, so repeated
                        // empty fetches do not add it twice.
                        if (facebookDialogFragment == null)
                            facebookDialogFragment = FacebookDialogFragment.newInstance(true, "TAG_FACEBOOK_DIALOG", this);
                        if (mainActivity.isStillResumed() && facebookDialogFragment != null && !facebookDialogFragment.isVisible() && !facebookDialogFragment.isAdded())
                            facebookDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
                    }
                }
            }
        }
    }

    @Override
    public void onFetchGossipFailed(String error) {

        // Nothing happens while the fragment is detached, hidden or off screen. Otherwise the
        // cached list is shown if it has entries, else the welcome panel, and a non-null error
        // text is shown as is in a dialog.
        if (!this.isDetached() && this.isVisible() && !isHidden()) {

            ArrayList<Gossip> cachedGossips = GossipCacheManager.getInstance().getListGossip();

            if (cachedGossips != null && cachedGossips.size() > 0)
                populateList(cachedGossips);
            else
                updateScreenType(SCREEN_TYPE.WELCOME);

            if (swipeLay.isRefreshing())
                swipeLay.setRefreshing(false);

            if (error != null) {
                new MaterialDialog.Builder(getActivity())
                        .content(error)
                        .positiveText(R.string.OK)
                        .autoDismiss(true)
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "OnResume Refresh: " + String.valueOf(doRefresh));

        // Example: the first resume after creation has doRefresh true and fetches; returning from
        // an opened gossip has doRefresh false, so a non-empty cache is shown and the list scrolls
        // to listPos. An empty cache always triggers a fetch.
        ArrayList<Gossip> mGossips = GossipCacheManager.getInstance().getListGossip();

        if (!(doRefresh) && mGossips != null && mGossips.size() > 0)
            populateList(mGossips);
        else
            FetchGossipManager.getInstance().fetchGossips(getActivity(), this);

        // The left toolbar button uses this fragment as its click listener, which onClick handles
        // as toolbar_img_left to open settings; the right button is hidden.
        mainActivity.updateToolbarBtnLeft(R.drawable.settings_icon, true, this);
        mainActivity.updateToolbarBtnRight(-1, false, null);
        if (SplashActivity.GOSSIP_APP == 3)
            mainActivity.updateToolbarWhiteLogo();
        else
            mainActivity.updateTextTitleCustom(View.VISIBLE, R.string.my_gossips);
        if (!doRefresh)
            listGossips.setSelection(listPos);
        refreshSharedPreferencesValues();


        // Cleared after every resume, so the next resume reuses the cache unless something sets
        // the flag to true in between.
        doRefresh = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        doRefresh = true;
    }

    /**
     * Switches to the list state and builds a new adapter each time, replacing any earlier one.
     */
    private void populateList(ArrayList<Gossip> gossips) {

        updateScreenType(SCREEN_TYPE.BEGIN);

        mAdapter = new ListGossipsAdapter(getActivity(), R.layout.item_list_gossip_new, gossips);
        listGossips.setAdapter(mAdapter);
    }

    /**
     * One listener serves both the toolbar's left button and the refresh arrow in the empty panel.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.toolbar_img_left:
                mainActivity.executeFragment(new SettingsFragment(), false, false, true);

                break;

            case R.id.fragment_begin_btn_arrow:
                updateScreenType(Tab1Fragment.SCREEN_TYPE.REFRESHING);
                FetchGossipManager.getInstance().fetchGossips(getActivity(), this);
                break;
        }
    }

    /**
     * Does nothing while detached or before onCreateView has assigned the views. BEGIN changes
     * only visibility and leaves the panel texts as they were.
     */
    private void updateScreenType(SCREEN_TYPE screenType) {

        if (!this.isDetached() && txtTitle != null && txtDescription != null && imgRefresh != null && progressSpinner != null) {
            switch (screenType) {

                case BEGIN:
                    layoutNoGossip.setVisibility(View.GONE);
                    swipeLay.setVisibility(View.VISIBLE);
                    break;

                case REFRESHING:
                    layoutNoGossip.setVisibility(View.VISIBLE);
                    swipeLay.setVisibility(View.GONE);
                    txtTitle.setText(R.string.LoadingNewGossips);
                    txtDescription.setText(R.string.LoadingNewGossipsDescription);
                    imgRefresh.setVisibility(View.GONE);
                    progressSpinner.setVisibility(View.VISIBLE);
                    break;

                case WELCOME:
                    layoutNoGossip.setVisibility(View.VISIBLE);
                    swipeLay.setVisibility(View.GONE);
                    txtTitle.setText(R.string.NoMoreGossips);
                    txtDescription.setText(R.string.NoMoreGossipsDescription);
                    progressSpinner.setVisibility(View.INVISIBLE);
                    imgRefresh.setVisibility(View.VISIBLE);
                    imgRefresh.setImageResource(R.drawable.refresh_icon);
                    break;
            }
        }
    }

    /**
     * Any dialog already added under the same tag in the child manager is removed in the same
     * transaction, so only one contacts dialog exists at a time; the back stack entry lets Back
     * undo the transaction.
     */
    private void showAlertDialogContacts() {

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Remove any previous dialog
        Fragment prev = getChildFragmentManager().findFragmentByTag(ContactsFragmentDialog.class.getSimpleName());
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        ContactsFragmentDialog newFragment = ContactsFragmentDialog.newInstance(contactsNames, contactsPhones);
        newFragment.show(ft, ContactsFragmentDialog.class.getSimpleName());
    }

    /**
     * Reads the Facebook opt-out, false by default; it needs an attached activity, which callers
     * check or have by being in onResume.
     */
    private void refreshSharedPreferencesValues() {

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);

        dontShowFacebookPopup = sharedpreferences.getBoolean(getString(R.string.SharedPrefDontShowFacebook), false);
    }
}
