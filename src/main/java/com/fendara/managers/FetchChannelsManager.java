/*
 * Loads every Parse "Channel" object in the background, reports it to a listener, and keeps the
 * last successful result in memory for getCachedChannels. fetchChannels first checks connectivity
 * and then a logged-in user with loaded data. Without a network it calls
 * MainActivity.onNetworkUnavailable when the context is one; otherwise the listener gets
 * onFetchFailed(null), as it also does when no user is available.
 */
package com.fendara.managers;

import android.content.Context;
import android.util.Log;

import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchChannelsListener;
import com.fendara.models.Channel;
import com.fendara.utils.NetworkUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FetchChannelsManager {

    private static FetchChannelsManager instance;
    private static final String TAG = FetchChannelsManager.class.getSimpleName();
    /**
     * Null until the first successful fetch; each success replaces it.
     */
    ArrayList<Channel> channels;

    public static FetchChannelsManager getInstance() {
        if (instance == null) {
            instance = new FetchChannelsManager();
        }
        return instance;
    }

    public void fetchChannels(final Context ctx, final FetchChannelsListener fechListener) {

        if (NetworkUtils.isInternetExist(ctx)) {

            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isDataAvailable()) {

                // No constraints are added to the query before it runs.
                ParseQuery<Channel> query = ParseQuery.getQuery("Channel");

                query.findInBackground(new FindCallback<Channel>() {
                    @Override
                    public void done(List<Channel> list, ParseException e) {
                        if (e == null) {
                            Log.i(TAG, "Fetch channels succeeded");
                            // The cache and the listener get separate copies, so the listener can
                            // change its list without touching the cache.
                            channels = new ArrayList<Channel>(list);
                            if (fechListener != null)
                                fechListener.onFetchSuccess(new ArrayList<Channel>(list));
                        } else {
                            Log.e(TAG, "Error on channels:" + e.getMessage());
                            if (fechListener != null)
                                fechListener.onFetchFailed(e.getMessage());
                        }
                    }
                });

            } else {
                if (fechListener != null)
                    fechListener.onFetchFailed(null);
            }
        } else {
            if (ctx instanceof MainActivity) {
                ((MainActivity) ctx).onNetworkUnavailable();
            } else {
                if (fechListener != null)
                    fechListener.onFetchFailed(null);
            }
        }

    }

    /**
     * Returns the cached list itself, not a copy.
     */
    public ArrayList<Channel> getCachedChannels(){
        return  channels;
    }
}
