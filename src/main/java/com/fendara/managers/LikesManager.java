package com.fendara.managers;

import android.content.Context;
import android.util.Log;

import com.fendara.models.Gossip;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the ids of gossips the current user has liked, so like state can be checked without a
 * query.
 */
public class LikesManager {
    private final static String TAG = LikesManager.class.getSimpleName();

    private static LikesManager instance;
    Context context;

    ArrayList<String> likedGossips;

    LikesManager(Context ctx) {
        this.context = ctx;

        likedGossips = new ArrayList<>();
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance and ignore
     * ctx.
     */
    public static LikesManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new LikesManager(ctx);
        }

        return instance;
    }

    public void fetchLikedGossips() {
        ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
        query.whereEqualTo("createdBy", currentUser);
        // Runs asynchronously, so isGossipLiked reflects the server only after this callback
        // completes.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> likes, ParseException e) {
                if (e == null) {
                    // The server's list replaces the cached ids, an empty one included.
                    likedGossips.clear();

                    for (ParseObject like : likes) {
                        // Only the pointer's object id is read, so the linked gossip need not be
                        // fetched.
                        Gossip gossip = (Gossip) like.get("linkedGossip");
                        likedGossips.add(gossip.getObjectId());
                    }
                } else {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    public void likeGossip(String gossipId) {
        // Keeping the list free of duplicates means one remove clears an id completely.
        if (likedGossips.contains(gossipId) == false) {
            likedGossips.add(gossipId);
        }
    }

    public void unlikeGossip(String gossipId) {
        if (likedGossips.contains(gossipId) == true) {
            likedGossips.remove(gossipId);
        }
    }

    public boolean isGossipLiked(String gossipId) {
        return likedGossips.contains(gossipId);
    }
}
