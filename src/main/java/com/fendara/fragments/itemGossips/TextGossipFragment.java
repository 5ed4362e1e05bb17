/*
 * Shows one text gossip item. onCreateView inflates the layout and sets up the counter according
 * to SplashActivity.GOSSIP_APP. onActivityCreated then fills the title, the watched count and a
 * two-colour gradient background, and removes any WatchedListFragment left in the fragment
 * manager. setUserVisibleHint swaps the toolbar buttons and starts or stops the counter thread as
 * the page is shown or hidden. onResume and onClick together turn the left toolbar arrow into a
 * back press for a "my gossip" detail page. gossipItem, isMyGossipDetail, listTags and counterView
 * are fields inherited from ItemGossipBaseFragment.
 */
package com.fendara.fragments.itemGossips;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.feature.watched.WatchedListFragment;
import com.fendara.views.widgets.CounterView;

public class TextGossipFragment extends ItemGossipBaseFragment {

    /**
     * Canonical class name used as the log tag for every Log call in this class.
     */
    private final static String TAG = TextGossipFragment.class.getCanonicalName();
    private RelativeLayout parentContainer;
    private TextView txtTitle;
    /**
     * Set only in onResume on a detail page, so onClick's back case does nothing while it is still
     * null.
     */
    MainActivity mainActivity = null;

    /**
     * The three values are stored under the base-class argument keys. The position in the gossip
     * cache goes under KEY_GOSSIP_POSITION_ITEM, not under the my-gossip key.
     */
    public static TextGossipFragment getInstance(int positionCacheGossip, boolean isMyGossipDetail, int positionItemMyGossip) {
        TextGossipFragment fragment = new TextGossipFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_MY_GOSSIP_DETAIL, isMyGossipDetail);
        bundle.putInt(KEY_ITEM_MY_GOSSIP_POSITION, positionItemMyGossip);
        bundle.putInt(KEY_GOSSIP_POSITION_ITEM, positionCacheGossip);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pushes the watched list through the activity, then shows a back arrow wired to this
     * fragment's onClick, hides the right button (-1 with false) and blanks the title. It is
     * reached only from a counter tap on a detail page.
     */
    private void openWatchedList() {
        WatchedListFragment watchedListFragment = WatchedListFragment.getInstance();
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.executeFragment(watchedListFragment, true, false, false);
        mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
        Log.i(TAG, "Update left button TGF52");
        mainActivity.updateToolbarBtnRight(-1, false, this);
        mainActivity.updateTextTitle("", R.color.white_grey_gossip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_gossip_layout, container, false);
        txtTitle = (TextView) rootView.findViewById(R.id.fragment_text_gossip_txt_title);
        listTags = (ListView) rootView.findViewById(R.id.fragment_text_gossip_list_tags);
        parentContainer = (RelativeLayout) rootView.findViewById(R.id.fragment_text_gossip_parent_container);

        counterView = (CounterView) rootView.findViewById(R.id.fragment_text_gossip_layout_included);
        // For GOSSIP_APP 1 or 3 the counter stays visible, its progress is hidden on detail pages,
        // and a tap opens the watched list only on detail pages. For 2 the counter is removed from
        // layout; any other value leaves it as inflated.
        if (SplashActivity.GOSSIP_APP == 1 ||
                SplashActivity.GOSSIP_APP == 3) {
            counterView.setProgressVisible(!isMyGossipDetail);

            counterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMyGossipDetail) {
                        openWatchedList();
                    }
                }
            });
        } else if (SplashActivity.GOSSIP_APP == 2) {
            counterView.setVisibility(View.GONE);
        }
        setFeaturedViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The watched count is written only on a detail page with a non-empty list; otherwise the
        // counter keeps whatever the layout gave it.
        if (isMyGossipDetail &&
                gossipItem != null &&
                gossipItem.getWatched() != null && gossipItem.getWatched().size() > 0) {
            counterView.setProgress(gossipItem.getWatched().size());
        }
        txtTitle.setText(gossipItem == null ? "" : gossipItem.getText());
        String colorParse = null;
        if (gossipItem != null) {
            colorParse = gossipItem.getColor();
        }
        if (colorParse != null) {
            // The colour string holds two hex colours without '#', separated by '|' (escaped
            // because split takes a regex). For example "ff0000|0000ff" gives a red-to-blue
            // gradient from top-left to bottom-right. Any other part count leaves the background
            // untouched.
            String[] strColors = colorParse.split("\\|");
            if (strColors.length == 2) {
                int color1 = Color.parseColor("#cf3e4c");
                int color2 = Color.parseColor("#7e0e29");
                try {
                    // Each half is parsed on its own, so "zz|0000ff" keeps the first default
                    // colour and still uses the second parsed one.
                    color1 = Color.parseColor("#" + strColors[0]);
                } catch (Exception exc) {

                }
                try {
                    color2 = Color.parseColor("#" + strColors[1]);
                } catch (Exception exc) {

                }
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color1, color2});
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gradientDrawable.setCornerRadius(0f);
                parentContainer.setBackground(gradientDrawable);
            }

        }
        // Runs every time the activity is created, so a watched list opened earlier from the
        // counter does not stay in the fragment manager under this page.
        clearFragmentFromStack();
    }

    private void clearFragmentFromStack() {
        // The watched list is looked up by its class name used as the tag. commitAllowingStateLoss
        // lets the commit go through even after the activity has saved its state, and the
        // transaction is committed even when it is empty.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(WatchedListFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
        System.gc();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When shown, the left button is hidden and the report button is routed to this fragment,
        // whose onClick passes it to the base class. The counter thread runs only outside detail
        // pages; hiding the page always cancels it.
        if (isVisibleToUser) {
            Log.i(TAG, "setUserVisibleHint");
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateToolbarBtnLeft(-1, false, null);
                mainActivity.updateToolbarBtnRight(R.drawable.ic_report, true, this);
                mainActivity.updateToolbarWhiteLogo();
            }
            if (!isMyGossipDetail)
                createCounterThread();
        } else {
            Log.i(TAG, "setUserVisibleHint II");
            cancelCounterThread();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            // Reads the flag straight from the arguments. For GOSSIP_APP 1 or 3 this fragment
            // becomes the arrow's listener and stores mainActivity; for 2 no listener is attached.
            if (getArguments().getBoolean(KEY_IS_MY_GOSSIP_DETAIL, false)) {
                mainActivity = (MainActivity) getActivity();
                if (SplashActivity.GOSSIP_APP == 1 ||
                        SplashActivity.GOSSIP_APP == 3) {
                    mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
                    Log.i(TAG, "Update left button TGF153");
                } else if (SplashActivity.GOSSIP_APP == 2) {
                    mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, null);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the left toolbar arrow is handled here; every other view id, such as the report
        // button, goes to the base class.
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                if (mainActivity != null)
                    mainActivity.onBackPressed();
                break;
            default:
                super.onClick(v);
                break;
        }

    }
}
