/*
 * Loads the user's notifications, as Comment objects, from a Parse cloud function and keeps the
 * latest successful list for getCachedNotifications. The singleton holds the Context passed to the
 * first getInstance call and uses it for the network check, the resource lookup and SPUtils, so
 * later contexts are ignored. fetchNotifications saves a notification date before sending the
 * request and a request time only after a successful reply. Failures before the call report
 * onFetchFailed(null), and server errors report their message.
 */
package com.fendara.managers;

import android.content.Context;
import android.util.Log;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.models.Comment;
import com.fendara.utils.NetworkUtils;
import com.fendara.utils.SPUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FetchNotificationsManager {

    private static FetchNotificationsManager instance;
    private static final String TAG = FetchNotificationsManager.class.getSimpleName();
    ArrayList<Comment> notifications;
    /**
     * Fixed at construction; it also decides whether the offline case goes to
     * MainActivity.onNetworkUnavailable.
     */
    Context context;

    FetchNotificationsManager(Context ctx) {
        context = ctx;
    }

    /**
     * The ctx argument takes effect only on the first call.
     */
    public static FetchNotificationsManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new FetchNotificationsManager(ctx);
        }
        return instance;
    }

    public void fetchNotifications(final FetchCommentsListener fechListener) {

        if (NetworkUtils.isInternetExist(this.context)) {

            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isDataAvailable()) {

                // Saved as the request is about to go out, whether or not it then succeeds.
                SPUtils.saveNotificationDate(context);

                HashMap<String, Object> params = new HashMap<String, Object>();

                ParseCloud.callFunctionInBackground(context.getString(R.string.get_notifications), params, new FunctionCallback<List<Comment>>() {
                    @Override
                    public void done(List<Comment> parseObjects, ParseException e) {
                        if (e == null) {
                            Log.i(TAG, "Notifications success:" + parseObjects.size());

                            //drops previous comments
                            notifications = new ArrayList<Comment>(parseObjects);

                            //update current request time
                            SPUtils.saveNotificationRequestTime(context);

                            // The listener gets its own copy, separate from the cached list.
                            if (fechListener != null)
                                fechListener.onFetchSuccess(new ArrayList<Comment>(parseObjects));
                        }
                        else {
                            Log.e(TAG, "Notifications failed." + e.getMessage());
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
            // Checks the stored context, so the offline callback reaches MainActivity only if one
            // was passed on the first getInstance call.
            if (this.context instanceof MainActivity) {
                ((MainActivity) this.context).onNetworkUnavailable();
            } else {
                if (fechListener != null)
                    fechListener.onFetchFailed(null);
            }
        }
    }

    /**
     * Null until the first successful fetch; returns the cached list itself.
     */
    public ArrayList<Comment> getCachedNotifications() {

        return this.notifications;
    }
}
