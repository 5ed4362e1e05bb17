/*
 * Home screen: a three-page ViewPager whose tab labels stay in step with it both ways, since a tab
 * click sets the page and a page change selects the tab. The chat badge is filled from the count
 * stored in preferences on each resume, then from local broadcasts, which are received only
 * between onResume and onPause. The notifications, chat and create buttons push their screens
 * through MainActivity.
 */
package com.fendara.fragments_v3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroto.atlas.messenger.screens.AtlasConversationsScreen;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.utils.SPUtils;

/**
 * Tabs home: the gossip list, the channel gossips and the channel subscriptions in a pager, with
 * the notifications and create buttons and the unread chat count.
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Must match the action of the local broadcast that carries the unread count.
     */
    private static final String ACTION_MESSAGES = "com.appligossip.intent.MESSAGES";

    private ViewPager viewPager;
    /**
     * Array order is pager order: indexes 0, 1 and 2 match pages 0, 1 and 2 in onClick and
     * selectTab.
     */
    private TextView[] tabs;
    private TextView tvChatBadge;
    /**
     * A single instance, so onPause unregisters the same object that onResume registered.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.main_pager);
        tabs = new TextView[]{(TextView) rootView.findViewById(R.id.main_tab_gossips),
                (TextView) rootView.findViewById(R.id.main_tab_channels),
                (TextView) rootView.findViewById(R.id.main_tab_subscriptions)};
        tvChatBadge = (TextView) rootView.findViewById(R.id.main_chat_badge);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        rootView.findViewById(R.id.main_btn_notifications).setOnClickListener(this);
        rootView.findViewById(R.id.main_btn_chat).setOnClickListener(this);
        rootView.findViewById(R.id.main_btn_create).setOnClickListener(this);

        viewPager.setAdapter(new TabsAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // onPageSelected does not fire for the page shown first, so the initial tab is selected
        // here.
        selectTab(viewPager.getCurrentItem());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the stored count is shown first on every
        // resume.
        showChatMessagesNo(SPUtils.getChatMessagesNo(getActivity()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(ACTION_MESSAGES));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The cast requires MainActivity as host; only the three button cases use it.
        MainActivity mainActivity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.main_tab_gossips:
                viewPager.setCurrentItem(0);
                break;
            case R.id.main_tab_channels:
                viewPager.setCurrentItem(1);
                break;
            case R.id.main_tab_subscriptions:
                viewPager.setCurrentItem(2);
                break;
            case R.id.main_btn_notifications:
                mainActivity.executeFragment(new NotificationsFragment(), false, false, true);
                break;
            case R.id.main_btn_chat:
                mainActivity.executeFragment(new AtlasConversationsScreen(), false, false, true);
                break;
            case R.id.main_btn_create:
                mainActivity.executeFragment(new CreateChoiceGossipFragment(), false, false, true);
                break;
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            // Only the tab whose index equals position is selected; a position outside 0..2 leaves
            // all three unselected.
            tabs[i].setSelected(i == position);
        }
    }

    private void showChatMessagesNo(int messagesNo) {
        tvChatBadge.setText(String.valueOf(messagesNo));
        // A count of 0 or below hides the badge; a count of 4 shows "4".
        tvChatBadge.setVisibility(messagesNo > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The tabs set the toolbar when they resume, and Tab3 draws its channels only while it is the
     * current page, so a tab that becomes current after the first one is attached again.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * The fragment most recently passed as the primary, or current, page.
         */
        private Fragment current;
        /**
         * Set when the primary page changes, and cleared once finishUpdate has re-attached the new
         * one.
         */
        private boolean currentChanged;

        TabsAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new Tab1Fragment();
            }
            // Any position other than 0 and 1 gives a Tab3Fragment.
            return position == 1 ? new Tab2Fragment() : new Tab3Fragment();
        }

        @Override
        public int getCount() {
            // Must equal the length of tabs.
            return 3;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The first call only records the page, since current is still null. For example,
            // swiping from page 0 to page 1 passes the page 1 fragment, which differs, so the flag
            // becomes true, and |= keeps it true until finishUpdate.
            currentChanged |= current != null && object != current;
            current = (Fragment) object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (currentChanged && current != null) {
                currentChanged = false;
                // Detaching and attaching the same fragment rebuilds its view and runs it through
                // the lifecycle again, now as the current page. commitNow applies this at once,
                // and AllowingStateLoss lets it run after the state was saved.
                getChildFragmentManager().beginTransaction().detach(current).attach(current).commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * Takes the unread chat count that ChatReceiver passes on.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which hides the badge.
            showChatMessagesNo(intent.getIntExtra("MESSAGES_NO", 0));
        }
    }
}
