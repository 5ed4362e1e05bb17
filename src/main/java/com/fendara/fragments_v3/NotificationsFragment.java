/*
 * Starts the notifications fetch when the view is created, with itself as listener, and on success
 * shows the comments in the list. Each comment's linked gossip is also put, by objectId, in a
 * static map that fetchGossip reads. Because it is static, the map outlives the fragment and grows
 * across fetches, and a later gossip with the same objectId replaces the earlier one.
 */
package com.fendara.fragments_v3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.managers.FetchNotificationsManager;
import com.fendara.models.Comment;
import com.fendara.models.Gossip;
import com.fendara.views.ListNotificationsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The comments written on my gossips, newest first, each with the picture of its gossip.
 */
public class NotificationsFragment extends Fragment implements FetchCommentsListener, View.OnClickListener {

    /**
     * The gossips of the fetched comments, by objectId.
     */
    private static HashMap<String, Gossip> gossips = new HashMap<>();

    private ListView listNotifications;

    /**
     * The fetched gossip with that objectId, or null.
     */
    public static Gossip fetchGossip(String objectId) {
        // Null until a successful fetch has returned a comment linked to that gossip.
        return gossips.get(objectId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        listNotifications = (ListView) rootView.findViewById(R.id.list_notifications);
        FetchNotificationsManager.getInstance(getActivity()).fetchNotifications(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires MainActivity as host.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
        mainActivity.updateToolbarBtnRight(-1, false, null);
        mainActivity.updateTextTitle(R.string.tabs_notifications, R.color.red_gossip);
    }

    @Override
    public void onClick(View v) {
        // Only the left toolbar button has this fragment as listener, so any click goes back.
        getActivity().onBackPressed();
    }

    @Override
    public void onFetchSuccess(ArrayList<Comment> comments) {
        for (Comment comment : comments) {
            // Comments without a linked gossip are left out of the map but are still listed.
            Gossip gossip = (Gossip) comment.getLinkedGossip();
            if (gossip != null) {
                gossips.put(gossip.getObjectId(), gossip);
            }
        }
        // The result may come after the fragment has left its activity, in which case nothing is
        // shown.
        if (getActivity() != null && listNotifications != null) {
            listNotifications.setAdapter(new ListNotificationsAdapter(getActivity(), R.layout.item_list_notification, comments));
        }
    }

    @Override
    public void onFetchFailed(String error) {
    }
}
