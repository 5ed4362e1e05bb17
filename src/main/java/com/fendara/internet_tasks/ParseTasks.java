/*
 * Records a like on Parse through chained background callbacks. It counts the Like rows linking
 * the current user to the gossip and saves a new one only when there are none. It then raises the
 * gossip's likesCount, records the like in LikesManager and updates a likes TextView of the
 * activity.
 */
package com.fendara.internet_tasks;

import android.view.View;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.managers.LikesManager;
import com.fendara.models.Gossip;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ParseTasks {

    /**
     * Stores the current user's Like of the gossip, once, and raises its likes count.
     *
     * @param alreadyLiked true when the like is known to exist already: nothing is done
     */
    public static void likeGossip(final Gossip gossip, final MainActivity mainActivity, boolean alreadyLiked) {
        final ParseUser user = ParseUser.getCurrentUser();
        if (alreadyLiked || user == null) {
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
        query.whereEqualTo("createdBy", user);
        query.whereEqualTo("linkedGossip", gossip);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A failed count or an existing Like ends the chain with no change.
                if (e != null || count > 0) {
                    return;
                }
                ParseObject like = new ParseObject("Like");
                like.put("createdBy", user);
                like.put("linkedGossip", gossip);
                like.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            return;
                        }
                        // The count is raised only after the Like is saved; saveEventually queues
                        // the gossip's save for when Parse can reach the server.
                        gossip.increment("likesCount");
                        gossip.saveEventually();
                        LikesManager.getInstance(mainActivity).likeGossip(gossip.getObjectId());
                        // Finds the first view with id tv_likes in the activity; if it is absent
                        // or not a TextView, nothing is updated.
                        View likes = mainActivity.findViewById(R.id.tv_likes);
                        if (likes instanceof TextView) {
                            ((TextView) likes).setText(String.valueOf(gossip.getLikesNo()));
                        }
                    }
                });
            }
        });
    }
}
