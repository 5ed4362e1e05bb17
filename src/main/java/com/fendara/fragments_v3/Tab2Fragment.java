/*
 * Shows gossip from channels in a tab nested inside a parent fragment of MainActivity, loading
 * through FetchGossipManager.fetchGossipsChannels and keeping results in GossipCacheManager's
 * channel list. onResume shows the cached list whenever it has entries and fetches only when it is
 * empty; pull-to-refresh and the refresh arrow always fetch. The fetch callbacks switch between
 * the list and an empty panel through updateScreenType. A tap opens the gossip's link in an
 * external viewer, and a long press shows it in ChannelGossipDialogFragment. The static listPos
 * keeps the scroll position across instances of this fragment.
 */
package com.fendara.fragments_v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.fragments.settings.SettingsFragment;
import com.fendara.fragments_v3.itemGossips.ChannelGossipDialogFragment;
import com.fendara.interfaces.FetchGossipListener;
import com.fendara.managers.FetchGossipManager;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.views.ListGossipsChannelsAdapter;

import java.util.ArrayList;

public class Tab2Fragment extends Fragment implements View.OnClickListener,
        FetchGossipListener {

    private TextView txtTitle, txtDescription;
    private ImageView imgArrow;

    private ProgressBar progressSpinner;

    SwipeRefreshLayout swipeLay;
    ListView listGossips;
    ListGossipsChannelsAdapter mAdapter;
    RelativeLayout layoutNoGossip;

    /**
     * Static, so the last tapped position survives recreation of this fragment; every onResume
     * scrolls back to it.
     */
    public static int listPos;

    MainActivity mainActivity;

    public enum SCREEN_TYPE {
        BEGIN, REFRESHING, WELCOME;
    }

    static final String TAG = Tab2Fragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is reached through the parent fragment, so this fragment must be nested as
        // a child fragment before onCreate runs.
        mainActivity = (MainActivity) getParentFragment().getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_tab2, container, false);

        imgArrow = (ImageView) rootView.findViewById(R.id.fragment_begin_btn_arrow);
        txtTitle = (TextView) rootView.findViewById(R.id.fragment_begin_txt_title);
        txtDescription = (TextView) rootView.findViewById(R.id.fragment_begin_txt_description);
        progressSpinner = (ProgressBar) rootView.findViewById(R.id.fragment_begin_progress);
        swipeLay = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_lay);
        listGossips = (ListView) rootView.findViewById(R.id.list_gossips);
        layoutNoGossip = (RelativeLayout) rootView.findViewById(R.id.lay_no_gossips);

        imgArrow.setOnClickListener(this);
        layoutNoGossip = (RelativeLayout) rootView.findViewById(R.id.lay_no_gossips);

        swipeLay.setColorSchemeResources(R.color.red_gossip, R.color.red_gossip_40Percent_alpha, R.color.pink);
        // Pull-to-refresh always goes to the network, even when the cache has entries; the fetch
        // callbacks turn the spinner off.
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeLay.setRefreshing(true);
                FetchGossipManager.getInstance().fetchGossipsChannels(getActivity(), Tab2Fragment.this);
            }
        });

        listGossips.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Gossip gossip = (Gossip) parent.getAdapter().getItem(position);

                // Gossips without a link do nothing on tap. If no app can handle the link, the
                // exception's message appears as a toast, and listPos is still updated.
                if (gossip != null) {
                    String link = gossip.getLink();
                    if (link != null) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link));

                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        listPos = position;
                    }
                }


            }
        });
        // A long press shows the gossip in its details popup.
        listGossips.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the ordinary tap handler does not
                // also open the link.
                showGossipDetails((Gossip) parent.getAdapter().getItem(position));
                return true;
            }
        });
        return rootView;
    }

    private void showGossipDetails(Gossip gossip) {

        // The dialog is added through the child fragment manager, and the back stack entry lets
        // Back undo the transaction.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Remove any previous dialog
        Fragment prev = getFragmentManager().findFragmentByTag(ChannelGossipDialogFragment.class.getSimpleName());
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        // Create and show the dialog
        if (mainActivity != null && !mainActivity.isFinishing() && mainActivity.isStillResumed()) {
            DialogFragment newFragment = ChannelGossipDialogFragment.newInstance(gossip);
            newFragment.show(ft, ChannelGossipDialogFragment.class.getSimpleName());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Resume channels");
        // Unlike the first tab, no refresh flag is checked here: a non-empty cache is always
        // reused, so a network fetch happens on resume only when the cache is empty.
        ArrayList<Gossip> mGossips = GossipCacheManager.getInstance().getListGossipChannels();

        if (mGossips != null && mGossips.size() > 0)
            populateList(mGossips);
        else
            FetchGossipManager.getInstance().fetchGossipsChannels(getActivity(), this);

        // Beside the gossip tab it resumes too, but only the current tab sets the toolbar.
        if (getUserVisibleHint()) {
            mainActivity.updateToolbarBtnLeft(R.drawable.settings_icon_white, true,
                    this);
            mainActivity.updateToolbarBtnRight(0, false, null);
            mainActivity.updateTextTitleCustom(View.VISIBLE, R.string.my_channels);
        }
        // Runs on every resume, also right after a new adapter was set, so the list reopens at the
        // last tapped item.
        listGossips.setSelection(listPos);
	}

    @Override
    public void onFetchGossipSuccess(ArrayList<Gossip> parseObjects) {
        Log.d(TAG, "onFetchChannelsGossipSuccess, size = " + parseObjects.size());
        // The spinner is stopped and non-empty results are cached whether or not the fragment is
        // visible; an empty result leaves the previous cache in place.
        if (swipeLay.isRefreshing())
            swipeLay.setRefreshing(false);

        if (parseObjects != null && parseObjects.size() > 0)
            GossipCacheManager.getInstance().setListGossipChannels(parseObjects);

        // The screen changes only while the fragment is attached, shown and not hidden.
        if (!this.isDetached() && this.isVisible() && !isHidden()) {
            if (parseObjects != null && parseObjects.size() > 0)
                populateList(parseObjects);
            else
                updateScreenType(SCREEN_TYPE.WELCOME);
        }
    }

    @Override
    public void onFetchGossipFailed(String error) {
        // Only on screen: falls back to the cached channel list, else the welcome panel.
        if (!this.isDetached() && this.isVisible() && !isHidden()) {

            ArrayList<Gossip> cachedGossips = GossipCacheManager.getInstance().getListGossipChannels();

            if (cachedGossips != null && cachedGossips.size() > 0)
                populateList(cachedGossips);
            else
                updateScreenType(SCREEN_TYPE.WELCOME);

            if (swipeLay.isRefreshing())
                swipeLay.setRefreshing(false);

            // The error text only decides whether a dialog appears; its content is always the
            // fixed fetch-error string, not the error itself.
            if (error != null) {

                new MaterialDialog.Builder(getActivity())
                        .content(getString(R.string.error_fetch_gossip))
                        .positiveText(R.string.OK).autoDismiss(true).show();
            }
        }
    }

    /**
     * Switches to the list state and builds a new adapter each time, replacing any earlier one.
     */
    private void populateList(ArrayList<Gossip> gossips) {

        updateScreenType(SCREEN_TYPE.BEGIN);

        mAdapter = new ListGossipsChannelsAdapter(getActivity(),
                R.layout.item_list_gossip2_new, gossips);
        listGossips.setAdapter(mAdapter);
    }

    /**
     * Returns without change while detached or before onCreateView has assigned the views.
     */
    private void updateScreenType(SCREEN_TYPE screenType) {

        if (this.isDetached() || txtTitle == null || txtDescription == null || imgArrow == null || progressSpinner == null)
            return;

        switch (screenType) {

            // BEGIN changes only visibility, so the panel keeps whatever texts it showed last.
            case BEGIN:
                layoutNoGossip.setVisibility(View.GONE);
                swipeLay.setVisibility(View.VISIBLE);
                break;

            case REFRESHING:
                layoutNoGossip.setVisibility(View.VISIBLE);
                swipeLay.setVisibility(View.GONE);
                txtTitle.setText(R.string.LoadingNewGossips);
                txtDescription.setText(R.string.LoadingNewGossipsDescription);
                imgArrow.setVisibility(View.GONE);
                progressSpinner.setVisibility(View.VISIBLE);
                break;

            // Channel-specific texts and a white refresh icon, unlike the first tab's empty panel.
            case WELCOME:
                layoutNoGossip.setVisibility(View.VISIBLE);
                swipeLay.setVisibility(View.GONE);
                txtTitle.setText(R.string.NoMoreGossipsChannels);
                txtDescription.setText(R.string.NoMoreGossipsChannelsDescription);
                progressSpinner.setVisibility(View.INVISIBLE);
                imgArrow.setVisibility(View.VISIBLE);
                imgArrow.setImageResource(R.drawable.refresh_icon_white);
                break;
        }
    }

    /**
     * One listener serves the toolbar's left button, set in onResume, and the refresh arrow, which
     * shows the loading panel and fetches again.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.toolbar_img_left:
                mainActivity.executeFragment(new SettingsFragment(), false,
                        false, true);
                break;

            case R.id.fragment_begin_btn_arrow:
                updateScreenType(Tab2Fragment.SCREEN_TYPE.REFRESHING);
                FetchGossipManager.getInstance().fetchGossipsChannels(this.getActivity(), this);
                break;
        }
    }
}
