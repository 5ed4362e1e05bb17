/*
 * Calls the app's data managers against the local server. Each test logs in a new anonymous user
 * and seeds rows with TestSupport.rest. The manager then gets a listener that only stores what it
 * is given, and TestSupport.await polls until a result lands. Creation order, pointers and tag
 * hashes are built as raw JSON so the server holds what the app would have written.
 */
package com.fendara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchCommentsListener;
import com.fendara.interfaces.FetchGossipListener;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.FetchCommentsManager;
import com.fendara.managers.FetchGossipManager;
import com.fendara.managers.FetchNotificationsManager;
import com.fendara.managers.LikesManager;
import com.fendara.models.Comment;
import com.fendara.models.Gossip;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The data layer against the local Parse server: what the managers hand the app, and their
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The application context has no activity, which matters to the offline case: managers handed
     * it tell the listener instead of showing a dialog.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * waitForCompletion blocks until the login finishes, so the current user is set on return;
     * each test gets a user of its own.
     */
    static ParseUser logInNewUser() throws Exception {
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        return ParseUser.getCurrentUser();
    }

    static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /**
     * Returns the new row's objectId, or an empty string if the reply lacks one. taggedHash goes
     * in the tag's phones, which the feed test matches against the user's linkedHashs.
     */
    static String createGossip(String text, String authorId, String taggedHash) {
        return TestSupport.rest("POST", "classes/Gossip", "{\"text\":\"" + text + "\",\"type\":\"RUMOR\",\"color\":\"cf3e4c|7e0e29\","
                + "\"createdBy\":" + pointer("_User", authorId)
                + ",\"linkedUsers\":[{\"username\":\"Ann\",\"phones\":[\"" + taggedHash + "\"],\"_phones\":[]}]}").optString("objectId");
    }

    static class GossipResult implements FetchGossipListener {
        ArrayList<Gossip> gossips;
        /**
         * Starts as "none" so a failure reported with a null message can be told apart from no
         * call at all.
         */
        String error = "none";

        @Override
        public void onFetchGossipSuccess(ArrayList<Gossip> list) {
            gossips = list;
        }

        @Override
        public void onFetchGossipFailed(String e) {
            error = e;
        }
    }

    static class CommentResult implements FetchCommentsListener {
        ArrayList<Comment> comments;
        String error = "none";

        @Override
        public void onFetchSuccess(ArrayList<Comment> list) {
            comments = list;
        }

        @Override
        public void onFetchFailed(String e) {
            error = e;
        }
    }

    @Test
    public void feedHandsTheAppGossipObjectsInTheServersOrder() throws Exception {
        ParseUser me = logInNewUser();
        // A fresh hash means only the two gossips made below match this user.
        String hash = UUID.randomUUID().toString().replace("-", "");
        TestSupport.rest("PUT", "users/" + me.getObjectId(), "{\"linkedHashs\":[\"" + hash + "\"]}");
        String first = createGossip("first " + hash, me.getObjectId(), hash);
        String second = createGossip("second " + hash, me.getObjectId(), hash);

        final GossipResult result = new GossipResult();
        FetchGossipManager.getInstance().fetchGossips(app, result);
        TestSupport.await(() -> result.gossips != null, 20000);

        assertEquals(2, result.gossips.size());
        // The gossip created last comes first.
        assertEquals(second, result.gossips.get(0).getObjectId());
        assertEquals("first " + hash, result.gossips.get(1).getText());
    }

    @Test
    public void notificationsListAnotherUsersCommentOnMyGossip() throws Exception {
        ParseUser me = logInNewUser();
        String gossip = createGossip("mine", me.getObjectId(), "none");
        // The comment's author is a second user made over REST, so it counts as someone else
        // commenting on my gossip.
        JSONObject other = TestSupport.rest("POST", "users", "{\"username\":\"" + UUID.randomUUID() + "\",\"password\":\"p\"}");
        TestSupport.rest("POST", "classes/Comment", "{\"text\":\"so true\",\"linkedGossip\":" + pointer("Gossip", gossip)
                + ",\"createdBy\":" + pointer("_User", other.getString("objectId")) + "}");

        final CommentResult result = new CommentResult();
        FetchNotificationsManager.getInstance(app).fetchNotifications(result);
        TestSupport.await(() -> result.comments != null, 20000);

        assertEquals(1, result.comments.size());
        assertEquals("so true", result.comments.get(0).getText());
        // The comment's linked gossip arrives as a Gossip object pointing at the seeded row.
        assertEquals(gossip, ((Gossip) result.comments.get(0).getLinkedGossip()).getObjectId());
    }

    @Test
    public void likingAGossipStoresOneLikeAndRaisesItsCount() throws Exception {
        ParseUser me = logInNewUser();
        final Gossip gossip = (Gossip) com.parse.ParseObject.createWithoutData(Gossip.class, createGossip("liked", me.getObjectId(), "none"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Liking twice, the second time once the first is known locally, must still leave one Like
        // row and a count of 1. The sleep gives any request from the second call time to reach the
        // server.
        ParseTasks.likeGossip(gossip, main, false);
        TestSupport.await(() -> LikesManager.getInstance(main).isGossipLiked(gossip.getObjectId()), 20000);
        ParseTasks.likeGossip(gossip, main, false);
        Thread.sleep(500);

        String where = "{\"linkedGossip\":" + pointer("Gossip", gossip.getObjectId()) + "}";
        assertEquals(1, TestSupport.rest("GET", "classes/Like?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results").length());
        // likesCount is polled because the server may raise it after the Like row appears.
        TestSupport.await(() -> TestSupport.rest("GET", "classes/Gossip/" + gossip.getObjectId(), null).optInt("likesCount") == 1, 20000);
    }

    @Test
    public void fetchErrorsReachTheListenerOrTheNetworkDialog() throws Exception {
        // With nobody logged in the listener is told at once, with a null message.
        GossipResult noUser = new GossipResult();
        FetchGossipManager.getInstance().fetchGossips(app, noUser);
        assertNull("no user", noUser.error);

        logInNewUser();
        final CommentResult serverError = new CommentResult();
        // An empty gossip id makes the server refuse the query, and its message reaches
        // onFetchFailed unchanged.
        FetchCommentsManager.getInstance().fetchComments(app, "", serverError);
        TestSupport.await(() -> !"none".equals(serverError.error), 20000);
        assertEquals("gossip is required", serverError.error);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No active network from here on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GossipResult offlineInApp = new GossipResult();
        // Given an activity, the manager shows a network dialog and leaves the listener alone;
        // given the application context, the listener gets a null message.
        FetchGossipManager.getInstance().fetchGossips(main, offlineInApp);
        assertEquals("the listener is not told", "none", offlineInApp.error);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        GossipResult offline = new GossipResult();
        FetchGossipManager.getInstance().fetchGossips(app, offline);
        assertNull(offline.error);
    }
}
