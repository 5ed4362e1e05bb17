/*
 * Requests the comments of one gossip from a Parse cloud function and passes them to a listener.
 * fetchComments checks connectivity, then that a user is logged in with data loaded, and only then
 * calls the function named by the get_coments string resource with the gossip id. When offline, a
 * MainActivity context gets onNetworkUnavailable and the listener is not called. Any other failure
 * before the call reports onFetchFailed(null), server errors pass their message, and nothing is
 * cached.
 */
package com.fendara.managers;

import android.content.Context;
import android.util.Log;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.models.Comment;
import com.fendara.utils.NetworkUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FetchCommentsManager {

    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static FetchCommentsManager instance;
    private static final String TAG = FetchCommentsManager.class.getSimpleName();

    public static FetchCommentsManager getInstance() {
        if (instance == null) {
            instance = new FetchCommentsManager();
        }
        return instance;
    }

    public void fetchComments(final Context ctx, final String gossipID , final FetchCommentsListener fechListener) {

        if (NetworkUtils.isInternetExist(ctx)) {

            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isDataAvailable()) {

                HashMap<String, Object> params = new HashMap<String, Object>();
                // The cloud function reads the gossip id from the "gossip" key.
                params.put("gossip", gossipID);

                ParseCloud.callFunctionInBackground(ctx.getString(R.string.get_coments), params, new FunctionCallback<List<Comment>>() {
                    @Override
                    public void done(List<Comment> parseObjects, ParseException e) {
                        if (e == null) {
                            // Logs how many comments came back.
                            Log.i(TAG, "Comments success:" + parseObjects.size());
                            // The listener gets a new list rather than the one returned by the
                            // SDK.
                            if (fechListener != null)
                                fechListener.onFetchSuccess(new ArrayList<Comment>(parseObjects));
                        }
                        else {
                            Log.e(TAG, "Comments failed." + e.getMessage());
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
}
