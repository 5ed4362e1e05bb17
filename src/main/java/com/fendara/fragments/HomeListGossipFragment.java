/*
 * Hosts the home feed as a vertical ViewPager of child fragments: a leading begin screen, one page
 * per gossip and a closing welcome screen. updateAdapter rebuilds the page list from fetched
 * gossips, caching them in GossipCacheManager, and gives the pager a new ListGossipAdapter;
 * goToNextFragment either steps forward from the first page or drops the pages already passed and
 * jumps back to index 0. onPageSelected switches the page transformer's mode and starts the timer
 * on gossip pages. On activity creation, leftover gossip, creation and settings fragments are
 * removed from the activity's fragment manager before the first adapter is set.
 */
package com.fendara.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.fragments.gossipCreation.CreatePreuveGossipFragment;
import com.fendara.fragments.gossipCreation.CreateRumorGossipFragment;
import com.fendara.fragments.gossipCreation.PreviewGossipBaseFragment;
import com.fendara.fragments.gossipCreation.PreviewPreuveGossipFragmentAddMessage;
import com.fendara.fragments.gossipCreation.PreviewRumorGossipFragment;
import com.fendara.fragments.itemGossips.BeginGossipFragment;
import com.fendara.fragments.itemGossips.ImageGossipFragment;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments.itemGossips.TextGossipFragment;
import com.fendara.fragments.itemGossips.VideoGossipFragment;
import com.fendara.fragments.settings.SettingsFragment;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.utils.Constants;
import com.fendara.views.adapters.ListGossipAdapter;
import com.fendara.views.effects.VerticalViewPageTransformer;
import com.fendara.views.widgets.VerticalViewPager;

import java.util.ArrayList;

public class HomeListGossipFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private VerticalViewPager viewPager;
    private VerticalViewPageTransformer verticalViewPageTransformer;
    private ListGossipAdapter listGossipAdapter;

    /**
     * Shared with each ListGossipAdapter built here; goToNextFragment removes entries from it in
     * place before creating a fresh adapter over it.
     */
    private ArrayList<Fragment> listGossip = new ArrayList<>();
    /**
     * Read from the arguments in onCreate; chooses the REFRESHING or WELCOME begin screen when the
     * list starts as a single page.
     */
    private boolean refreshList = false;
    private static final String REFRESH_LIST_KEY = "REFRESH_LIST_KEY";

    public HomeListGossipFragment() {
    }

    /**
     * Passing the flag through arguments keeps it when the framework recreates the fragment, since
     * arguments are restored with it.
     */
    public static HomeListGossipFragment getInstance(boolean refreshList) {
        HomeListGossipFragment homeFragment = new HomeListGossipFragment();
        Bundle args = new Bundle();
        args.putBoolean(REFRESH_LIST_KEY, refreshList);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            refreshList = getArguments().getBoolean(REFRESH_LIST_KEY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_list_gossip_layout, container, false);

        viewPager = (VerticalViewPager) rootView.findViewById(R.id.fragment_home_list_gossip_viewPager);
        // Keeps one page on each side of the current one created, so neighbouring gossip pages are
        // ready for the swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);
        // The transformer takes the bottom margin in pixels; starting in non-default mode matches
        // page 0, the same mode onPageSelected sets for position 0.
        verticalViewPageTransformer = new VerticalViewPageTransformer(getResources().getDimensionPixelSize(R.dimen.list_gossips_bottom_margin));
        verticalViewPageTransformer.setDefaultMode(false);
        // Passing true draws pages in reverse order, which the transformer relies on for
        // overlapping pages.
        viewPager.setPageTransformer(true, verticalViewPageTransformer);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the adapter is set so fragments left over from earlier screens are gone
        // before new child pages attach.
        clearFragmentFromStack();

        // Only an empty list gets the single begin page; if this instance already built pages, for
        // example before its view was recreated, they are reused as is.
        if (listGossip.size() == 0) {
            listGossip.clear();
            listGossip.trimToSize();
            listGossip = new ArrayList<>();
            listGossip.add(BeginGossipFragment.getInstance(refreshList ? BeginGossipFragment.SCREEN_TYPE.REFRESHING : BeginGossipFragment.SCREEN_TYPE.WELCOME));
        }

        listGossipAdapter = new ListGossipAdapter(getChildFragmentManager(), viewPager, listGossip);
        viewPager.setAdapter(listGossipAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is set up only for GOSSIP_APP values 1 and 3 and only when hosted by
        // MainActivity.
        if ((SplashActivity.GOSSIP_APP == 1
                || SplashActivity.GOSSIP_APP == 3)
                && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_settings_rouge, true, this);
            mainActivity.updateToolbarBtnRight(R.drawable.ic_add_rouge, true, this);
            mainActivity.updateToolbarBlackLogo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                // open Settings
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.executeFragment(new SettingsFragment(), false, false, true);
                }
                break;
            case R.id.toolbar_img_right:
                // open create new gossip
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.executeFragment(new CreateChoiceGossipFragment(), false, false, true);
                }
                break;
            // Requires this fragment to be nested inside a HomeListGossipFragment; the cast and
            // call have no null check.
            case R.id.fragment_begin_btn_arrow:
                // gotoNextFragment
                HomeListGossipFragment homeListGossipFragment = (HomeListGossipFragment) getParentFragment();
                homeListGossipFragment.goToNextFragment();
                break;
        }
    }

    /**
     * Null or empty input resets the pager to a single WELCOME page and leaves the cache
     * untouched. Otherwise the cache is replaced and each gossip page is given its index in
     * parseObjects, so for [proof with video, rumor without text, rumor] the pages are BEGIN,
     * video(0), text(2), WELCOME, with index 1 getting no page.
     */
    public void updateAdapter(ArrayList<Gossip> parseObjects) {

        Log.e("reppp", "parseObjects: " + (parseObjects != null ? parseObjects.size() : null));
        if (parseObjects != null && parseObjects.size() > 0) {
            GossipCacheManager.getInstance().setListGossip(parseObjects);

            listGossip = new ArrayList<>();

            listGossip.add(BeginGossipFragment.getInstance(BeginGossipFragment.SCREEN_TYPE.BEGIN));

            for (int i = 0; i < parseObjects.size(); i++) {
                Gossip item = parseObjects.get(i);
                if (item != null) {

                    // A PROOF gossip with a non-empty video URL becomes a video page, any other
                    // PROOF an image page; type names compare ignoring case.
                    if (item.getType().equalsIgnoreCase(Constants.GOSSIP_TYPE.PROOF.name())) {
                        if (item.getVideoUrl() != null && item.getVideoUrl().length() > 0) {
                            VideoGossipFragment videoGossipFragment = VideoGossipFragment.getInstance(i, false, -1);
                            listGossip.add(videoGossipFragment);
                        } else {
                            ImageGossipFragment imageGossipFragment = ImageGossipFragment.getInstance(i, false, -1);
                            listGossip.add(imageGossipFragment);
                        }
                    }

                    // A RUMOR without text gets no page, and types other than PROOF and RUMOR get
                    // none either.
                    if (item.getType().equalsIgnoreCase(Constants.GOSSIP_TYPE.RUMOR.name())) {
                        if (item.getText() != null) {
                            TextGossipFragment textGossipFragment = TextGossipFragment.getInstance(i, false, -1);
                            listGossip.add(textGossipFragment);
                        }
                    }
                }
            }

            // The closing WELCOME page is added only when at least one gossip page follows BEGIN.
            if (listGossip != null && listGossip.size() > 1) {
                BeginGossipFragment beginGossipFragment = BeginGossipFragment.getInstance(BeginGossipFragment.SCREEN_TYPE.WELCOME);
                beginGossipFragment.setScreenType(BeginGossipFragment.SCREEN_TYPE.WELCOME);
                listGossip.add(beginGossipFragment);
            }

            // Replaced rather than notified: the pager receives a fresh adapter over the rebuilt
            // list.
            listGossipAdapter = new ListGossipAdapter(getChildFragmentManager(), viewPager, listGossip);
            viewPager.setAdapter(listGossipAdapter);
        } else {
            listGossip = new ArrayList<>();
            listGossip.add(BeginGossipFragment.getInstance(BeginGossipFragment.SCREEN_TYPE.WELCOME));
            listGossipAdapter = new ListGossipAdapter(getChildFragmentManager(), viewPager, listGossip);
            viewPager.setAdapter(listGossipAdapter);
        }
    }

    /**
     * From index 0 the pager just moves to page 1; from a later index the passed pages are removed
     * and the adapter rebuilt at page 0. With 5 pages at index 2, pages 2 and 1 go and [0, 3, 4]
     * remain; at index 3 of 5, the second to last, pages 3 down to 0 go and only the old last page
     * remains.
     */
    public void goToNextFragment() {
        // The pager is disabled while pages are removed and the adapter is replaced. Nothing moves
        // once this screen has been taken away.
        if (viewPager != null && !isDetached() && !isRemoving() && isAdded() && !isHidden()) {
            viewPager.setEnabled(false);
            int lastIndex = viewPager.getCurrentItem();
            int countItems = listGossipAdapter.getCount();
            if (lastIndex < countItems) {
                if (lastIndex > 0) {

                    int startIndex = lastIndex;

                    // on the second to last page the first page is removed too
                    if (countItems - lastIndex == 2) {
                        // Removal runs from the highest index down so the lower indices stay valid
                        // while the list shrinks.
                        for (int i = startIndex; i >= 0; i--) {
                            listGossip.remove(i);
                        }
                    } else {
                        // Stops above 0 so the leading page stays and becomes the target of
                        // setCurrentItem(0).
                        for (int i = startIndex; i > 0; i--) {
                            listGossip.remove(i);
                        }
                    }

                    listGossip.trimToSize();

                    listGossipAdapter = new ListGossipAdapter(getChildFragmentManager(), viewPager, listGossip);
                    viewPager.setAdapter(listGossipAdapter);
                    // Matches the mode onPageSelected uses for position 0, the page the pager
                    // moves to next.
                    verticalViewPageTransformer.setDefaultMode(false);
                    viewPager.setCurrentItem(0, true);
                } else {
                    viewPager.setCurrentItem(lastIndex + 1, true);
                }
            }
            // Runs on every path inside the outer check, including when the index check fails.
            viewPager.setEnabled(true);
        }
    }

    /**
     * Looks up each listed fragment class by its class name used as tag in the activity's manager
     * and queues removal of those found. The transaction is committed for GOSSIP_APP 2, or for 1
     * and 3 only when MainActivity reports it is still resumed; in every other case the queued
     * removals are never applied.
     */
    private void clearFragmentFromStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment tempFragment;

        tempFragment = fragmentManager.findFragmentByTag(ImageGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(VideoGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(TextGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(SettingsFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(BeginGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(CreateChoiceGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(CreatePreuveGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(CreateRumorGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(PreviewGossipBaseFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(PreviewPreuveGossipFragmentAddMessage.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);

        tempFragment = fragmentManager.findFragmentByTag(PreviewRumorGossipFragment.class.getName());
        if (tempFragment != null) fragmentTransaction.remove(tempFragment);


        if (SplashActivity.GOSSIP_APP == 1
                || SplashActivity.GOSSIP_APP == 3) {
            // commit() throws IllegalStateException once the activity has saved its state, so for
            // these values the commit waits on isStillResumed().
            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isStillResumed()) {
                fragmentTransaction.commit();
                System.gc();
            }
        } else if (SplashActivity.GOSSIP_APP == 2) {
            fragmentTransaction.commit();
            System.gc();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0, the begin screen, uses non-default mode and every other page the default one.
        verticalViewPageTransformer.setDefaultMode(position != 0);
        Fragment fragment = listGossipAdapter.getItem(position);
        // Only fragments extending ItemGossipBaseFragment get initTimeToNextFragment with the new
        // position.
        if (fragment != null && fragment instanceof ItemGossipBaseFragment) {
            ItemGossipBaseFragment itemGossipBaseFragment = (ItemGossipBaseFragment) fragment;
            itemGossipBaseFragment.initTimeToNextFragment(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public int getViewPagerCurrentPosition() {
        // Returns -1 before onCreateView has assigned the pager.
        return (viewPager != null) ? viewPager.getCurrentItem() : -1;
    }
}
