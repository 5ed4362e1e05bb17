/*
 * Builds the screen listing who watched the cached gossip: a name row for each watcher matching a
 * local contact, then one summary row counting the rest. Once the activity is created,
 * initRecyclerView wires a linear RecyclerView to a WatchedListAdapter, reads the watcher users
 * from GossipCacheManager's current gossip and calls createListOfWatchedItems, which resolves each
 * user through ContactsManager and hands the finished list to the adapter. onResume sets a
 * back-arrow toolbar with an empty title when hosted by MainActivity, and onClick routes that
 * arrow to the activity's back handling.
 */
package com.fendara.feature.watched;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.managers.ContactsManager;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WatchedListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = WatchedListFragment.class.getCanonicalName();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private WatchedListAdapter adapter;
    private RelativeLayout parentContainer;
    protected ArrayList<InternalContact> contacts;
    private TextView txtTitle;
    private List<Watched> watchedItems;
    private List<ParseUser> watchedParseUsers;

    public static WatchedListFragment getInstance() {
        return new WatchedListFragment();
    }

    /**
     * Second step of the contact chain: keeps the names-only result and sorts it in place by name,
     * ignoring case.
     */
    protected FetchContactsListener fetchNameOnlyContactListener = new FetchContactsListener() {
        @Override
        public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
            contacts = listContacts;
            Collections.sort(contacts, new SortIgnoreCase());
        }
    };

    /**
     * First step of the chain: passes every fetched contact to ContactsManager's names-only
     * filter, whose result arrives in fetchNameOnlyContactListener.
     */
    protected FetchContactsListener fetchAllContactListener = new FetchContactsListener() {
        @Override
        public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
            ContactsManager.getInstance().namesOnly(listContacts, fetchNameOnlyContactListener);
        }
    };

    /**
     * Null contacts and null names compare as the empty string, so they sort first; for example
     * null, "bob" and "Alice" end up as null, "Alice", "bob".
     */
    public class SortIgnoreCase implements Comparator<InternalContact> {
        @Override
        public int compare(InternalContact s1, InternalContact s2) {
            String s1Name = "";
            if (s1 != null && s1.name != null) {
                s1Name = s1.name;
            }
            String s2Name = "";
            if (s2 != null && s2.name != null) {
                s2Name = s2.name;
            }
            return s1Name.compareToIgnoreCase(s2Name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.watched_fragment_list_users_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // recyclerView was looked up in onCreateView, which runs before this callback, so the list
        // can be built here.
        initRecyclerView();
    }

    /**
     * Assigned only in onResume when the host is a MainActivity; until then onClick ignores the
     * back arrow.
     */
    private MainActivity mainActivity = null;

    @Override
    public void onResume() {
        super.onResume();
        // init toolbar title, left and right button
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
            mainActivity.updateToolbarBtnRight(-1, false, this);
            mainActivity.updateTextTitle("", R.color.white_grey_gossip);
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
     * Needs adapter and watchedItems created first, as initRecyclerView does. Each user's
     * hashedPhone and facebookId, either possibly null, go to ContactsManager; a non-null name
     * becomes a name row, a null one only raises othersCounter. The others row is appended last on
     * every call, even with a count of 0, so the adapter never receives an empty list.
     */
    private void createListOfWatchedItems() {
        // Reset so the count reflects only this pass over the watchers.
        othersCounter = 0;

        if (watchedParseUsers != null) {
            for (int i = 0; i < watchedParseUsers.size(); i++) {
                // A ClassCastException drops just that user: it is neither listed nor counted
                // among the others.
                try {
                    ParseUser parseUser = watchedParseUsers.get(i);
                    String hashedPhone = null;
                    if (parseUser.has("hashedPhone")) {
                        hashedPhone = parseUser.getString("hashedPhone");
                    }
                    String facebookId = null;
                    if (parseUser.has("facebookId")) {
                        facebookId = parseUser.getString("facebookId");
                    }

                    String name = ContactsManager.getInstance().containsHashAndGetName(getActivity(), hashedPhone, facebookId);
                    if (name != null) {
                        Watched watched = new Watched();
                        watched.setTypeName();
                        watched.setText(name);
                        watchedItems.add(watched);
                    } else {
                        othersCounter++;
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        Watched watched = new Watched();
        watched.setTypeOthers();
        // Plural text is the default and only a count of exactly 1 switches to singular, so 0 and
        // 3 both use the plural string, as "+3 " followed by it.
        String othersText = "+" + othersCounter + " " + getActivity().getString(R.string.others_plural);
        if (othersCounter == 1) {
            othersText = "+" + othersCounter + " " + getActivity().getString(R.string.others_singular);
        }
        watched.setText(othersText);

        watchedItems.add(watched);
        // addItems appends to whatever the adapter already holds.
        adapter.addItems(watchedItems);
    }

    /**
     * othersCounter holds how many watchers had no matching contact name in the latest build.
     */
    private int fetchCounter = 0, othersCounter = 0;

    /**
     * Fills the adapter with five fixed name rows and an others row without reading the gossip
     * cache.
     */
    private void testDebugItems() {
        List<Watched> debugItems = new ArrayList<>();

        for (int i = 0; i < 5; i++) {
            Watched watched = new Watched();
            watched.setTypeName();
            watched.setText("Alex" + i);
            debugItems.add(watched);
        }
        Watched watched = new Watched();
        watched.setTypeOthers();
        watched.setText("+" + 2 + " others");
        debugItems.add(watched);
        adapter.addItems(debugItems);
    }

    private void initRecyclerView() {

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WatchedListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // The watched list may be null; createListOfWatchedItems then shows only the others row
        // with a count of 0.
        Gossip gossipItem = GossipCacheManager.getInstance().getGossipItem();
        watchedParseUsers = gossipItem.getWatched();
        // Created before the build because createListOfWatchedItems adds to it without a null
        // check.
        watchedItems = new ArrayList<>();
        createListOfWatchedItems();
    }
}
