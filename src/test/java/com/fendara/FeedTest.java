/*
 * Runs the home feed end to end against the local server. AppWithAContact seeds the address book
 * before the app starts. The @Before method logs in a fresh anonymous user whose linkedHashs holds
 * a fresh hash, and makes a separate author. Each test seeds gossips by REST tagging that contact,
 * opens MainActivity with openFeed, and inspects the pager's fragments through pages and show.
 * Timed behaviour such as counters and auto-advance is pushed on with the main looper's idleFor,
 * while server-side effects are polled with TestSupport.await.
 */
package com.fendara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.applications.TestGossipApplication;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.fragments.itemGossips.BeginGossipFragment;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.GossipCacheManager;
import com.fendara.managers.LikesManager;
import com.fendara.models.Gossip;
import com.fendara.utils.InputOutputUtils;
import com.fendara.views.adapters.ListGossipAdapter;
import com.fendara.views.widgets.CounterView;
import com.fendara.views.widgets.VerticalViewPager;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The new-gossip feed from MainActivity's home, against the local server: each gossip tags a
 * friend whose hash the user knows, and the device's address book holds that friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FeedTest.AppWithAContact.class)
public class FeedTest {

    /**
     * "+336" followed by eight digits: 10000000 plus a value below 89999999 gives 10000000 to
     * 99999998.
     */
    static final String FRIEND = "+336" + (10000000 + (int) (Math.random() * 89999999));

    /** The app with one contact, FRIEND, in the device's address book, typed with a space. */
    public static class AppWithAContact extends TestGossipApplication {
        @Override
        public void onCreate() {
            // Installed before super.onCreate so the contacts are there when the app starts
            // reading them. The tags carry FRIEND without the space, so the tag test depends on
            // the two matching.
            TestAddressBook.install(new String[]{"Alice", FRIEND.substring(0, 3) + " " + FRIEND.substring(3)}); // as typed
            super.onCreate();
        }
    }

    String me, author, hash;
    MainActivity main;
    VerticalViewPager pager;

    @Before
    public void logInKnowingAFriend() {
        final ParseUser[] user = new ParseUser[1];
        // The login answers through a callback, so the test polls until the user arrives.
        ParseAnonymousUtils.logIn((u, e) -> user[0] = u);
        TestSupport.await(() -> user[0] != null, 20000);
        me = user[0].getObjectId();
        hash = UUID.randomUUID().toString().replace("-", "");
        // gossip() puts this same hash in the tag's phones; a gossip tagged with another hash
        // stays out of the feed, as the first test shows.
        TestSupport.rest("PUT", "users/" + me, "{\"linkedHashs\":[\"" + hash + "\"]}");
        // The author is a separate user, so the gossips are not the logged-in user's own.
        author = newUser();
    }

    static String newUser() {
        return TestSupport.rest("POST", "users", "{\"username\":\"" + UUID.randomUUID() + "\",\"password\":\"p\"}")
                .optString("objectId");
    }

    /** Stores a gossip by author tagging FRIEND (plus the given tags); newest comes first. */
    String gossip(String fields, String... moreTags) {
        // Alice's tag holds the plain number in _phones and this user's hash in phones.
        String tags = "{\"username\":\"Alice\",\"_phones\":[\"" + FRIEND + "\"],\"phones\":[\"" + hash + "\"]}";
        // Extra tags are raw JSON objects added after Alice's.
        for (String tag : moreTags) tags += "," + tag;
        return TestSupport.rest("POST", "classes/Gossip", "{" + fields + ",\"createdBy\":" + pointer(author)
                + ",\"linkedUsers\":[" + tags + "]}").optString("objectId");
    }

    static String pointer(String userId) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}";
    }

    static String rumor(String text) {
        // The colour field holds two hex colours joined by "|"; the gradient test expects
        // 0xff112233 and 0xff445566 from it.
        return "\"type\":\"RUMOR\",\"text\":\"" + text + "\",\"color\":\"112233|445566\"";
    }

    /** Starts the home and waits for the begin page's first answer from the server. */
    void openFeed() {
        // MainActivity is started only once the app has loaded the contacts, since the tags are
        // checked against them.
        TestSupport.await(() -> GossipApplication.getInstance().getContacts() != null, 10000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = (VerticalViewPager) main.findViewById(R.id.fragment_home_list_gossip_viewPager);
        // Runs main-thread work posted within two seconds of virtual time before waiting on the
        // server's answer.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        awaitTitleIsNot(R.string.LoadingNewGossips);
    }

    void awaitTitleIsNot(final int text) {
        TestSupport.await(() -> {
            TextView title = (TextView) main.findViewById(R.id.fragment_begin_txt_title);
            // The title is null until the begin page has built its view.
            return title != null && !title.getText().toString().equals(main.getString(text));
        }, 20000);
    }

    String pages() {
        List<String> names = new ArrayList<>();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // For example TextGossipFragment becomes "Text" and BeginGossipFragment becomes
            // "Begin".
            names.add(page(i).getClass().getSimpleName().replace("GossipFragment", ""));
        }
        return names.toString();
    }

    Fragment page(int i) {
        return ((ListGossipAdapter) pager.getAdapter()).getItem(i);
    }

    View show(int i) {
        // false jumps straight to the page instead of scrolling there.
        pager.setCurrentItem(i, false);
        return page(i).getView();
    }

    JSONArray serverList(String path, String key) {
        JSONArray list = TestSupport.rest("GET", path, null).optJSONArray(key);
        // A missing key reads as an empty list, so polls and counts work before the server has
        // added the field.
        return list == null ? new JSONArray() : list;
    }

    void awaitServerListHas(String path, String key, String id) {
        // A plain substring match on the list's JSON text.
        TestSupport.await(() -> serverList(path, key).toString().contains(id), 20000);
    }

    @Test
    public void feedShowsOnePagePerGossipInServerOrderBetweenBeginAndWelcome() {
        gossip("\"type\":\"PROOF\",\"imageURL\":\"/gossips/v-image.jpg\",\"videoURL\":\"/gossips/v-video.mp4\"");
        gossip("\"type\":\"PROOF\",\"text\":\"a photo\",\"imageURL\":\"/gossips/i-image.jpg\"");
        gossip(rumor("a rumor"));
        // A rumor with no text or colour; the newest row, yet it gets no page in the expected
        // list.
        gossip("\"type\":\"RUMOR\"");
        // Tagged with a hash this user doesn't know, so it stays out of the feed.
        TestSupport.rest("POST", "classes/Gossip", "{" + rumor("not about my friends") + ",\"linkedUsers\":"
                + "[{\"username\":\"Zed\",\"_phones\":[\"+33100000000\"],\"phones\":[\"unknown\"]}]}");

        openFeed();

        // Newest first among the shown ones: the rumor, then the photo, then the video, between
        // two begin pages.
        assertEquals("[Begin, Text, Image, Video, Begin]", pages());
        assertEquals(main.getString(R.string.exploreNewGossip),
                ((TextView) main.findViewById(R.id.fragment_begin_txt_title)).getText().toString());
    }

    @Test
    public void inAppTwoTheFeedCountsDownWithTheCounterAndTagsHidden() {
        gossip(rumor("seen first"));
        // A static switch; the finally block puts it back to 1 so other tests run in the usual
        // mode.
        SplashActivity.GOSSIP_APP = 2;
        try {
            openFeed();
            assertEquals("[Begin, Text, Begin]", pages());
            View text = show(1);
            assertEquals(View.GONE, text.findViewById(R.id.fragment_text_gossip_layout_included).getVisibility());
            assertEquals(View.GONE, text.findViewById(R.id.gossip_list_tags_container).getVisibility());
            // Ten virtual seconds let the page run out and leave the feed, leaving only the begin
            // page.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            assertEquals("[Begin]", pages());
        } finally {
            SplashActivity.GOSSIP_APP = 1;
        }
    }

    @Test
    public void emptyFeedShowsWelcomeThenTheArrowAndAPhoneLinkFetchAgain() {
        openFeed();
        assertEquals("[Begin]", pages());
        assertEquals(main.getString(R.string.NoMoreGossips),
                ((TextView) main.findViewById(R.id.fragment_begin_txt_title)).getText().toString());

        gossip(rumor("first"));
        // The begin page's arrow fetches again, and the new gossip adds one page.
        main.findViewById(R.id.fragment_begin_btn_arrow).performClick();
        awaitTitleIsNot(R.string.LoadingNewGossips);
        assertEquals("[Begin, Text, Begin]", pages());

        gossip(rumor("second"));
        ((BeginGossipFragment) page(0)).onUpdateDialogListener("TAG_SUCCESS_DIALOG");
        awaitTitleIsNot(R.string.LoadingNewGossips);
        assertEquals("[Begin, Text, Text, Begin]", pages());
    }

    @Test
    public void eachPageCountsDownFromTenThenMovesOnAndMarksItsGossipWatchedOnce() {
        String[] ids = new String[4];
        // Created from ids[3] down to ids[0], so ids[0] is newest and shown first, matching "seen
        // " + i on round i.
        for (int i = ids.length - 1; i >= 0; i--) {
            ids[i] = gossip(rumor("seen " + i));
        }
        openFeed();

        for (int i = 0; i < ids.length; i++) {
            // Each finished page leaves the feed, so every round starts back on the begin page.
            assertEquals(0, pager.getCurrentItem());
            assertEquals("the begin page's +", View.VISIBLE, main.findViewById(R.id.toolbar_img_right).getVisibility());
            View view = show(1);
            assertEquals("seen " + i, ((TextView) view.findViewById(R.id.fragment_text_gossip_txt_title)).getText().toString());
            CounterView counter = (CounterView) view.findViewById(R.id.fragment_text_gossip_layout_included);
            // The counter starts at 10 and drops as time passes.
            assertEquals(10, counter.getProgress());
            TestSupport.await(() -> counter.getProgress() < 10, 5000);
            awaitServerListHas("classes/Gossip/" + ids[i], "watched", me);
            // Ten virtual seconds run out the counter, and the page moves on.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        }
        assertEquals("[Begin]", pages());
        for (String id : ids) {
            // Each gossip's watched list holds this user exactly once.
            assertEquals(1, serverList("classes/Gossip/" + id, "watched").length());
        }
        // With only the begin page left, the toolbar's + still opens the creation choice.
        main.findViewById(R.id.toolbar_img_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the closing page's +", main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CreateChoiceGossipFragment);
    }

    @Test
    public void toolbarSharesTheShownGossipAndPlusOpensTheChoice() throws Exception {
        gossip(rumor("next one"));
        gossip(rumor("to share"));
        openFeed();
        show(1);
        main.findViewById(R.id.toolbar_img_share).performClick();
        // The share sheet carries the text of the gossip on screen, not the one after it.
        assertEquals("to share", TestSupport.shareSheetMessage());

        show(0);
        main.findViewById(R.id.toolbar_img_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CreateChoiceGossipFragment);
    }

    @Test
    public void pagesShowTheRumorOnItsGradientThePhotoAndTheDownloadedVideo() throws Exception {
        byte[] video = UUID.randomUUID().toString().getBytes();
        String videoPath = "/gossips/" + UUID.randomUUID() + "-video.mp4";
        // Stores random bytes as the video on the local storage endpoint, so the page has a real
        // file to download and compare.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:4568/gossip-bucket" + videoPath).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) { out.write(video); }
        assertEquals(200, put.getResponseCode());
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports 5000 ms. Each new player's shadow is collected so the test
        // can check the latest one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        gossip("\"type\":\"PROOF\",\"imageURL\":\"/gossips/v-image.jpg\",\"videoURL\":\"" + videoPath + "\"");
        gossip("\"type\":\"PROOF\",\"text\":\"a photo\",\"imageURL\":\"/gossips/i-image.jpg\"");
        gossip(rumor("a rumor"));
        openFeed();

        View text = show(1);
        assertEquals("a rumor", ((TextView) text.findViewById(R.id.fragment_text_gossip_txt_title)).getText().toString());
        GradientDrawable gradient = (GradientDrawable) text.findViewById(R.id.fragment_text_gossip_parent_container).getBackground();
        // The two gradient colours come from the two halves of the gossip's colour field.
        assertEquals(0xff112233, gradient.getColors()[0]);
        assertEquals(0xff445566, gradient.getColors()[1]);

        View image = show(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a photo", ((TextView) image.findViewById(R.id.fragment_text_gossip_txt_title)).getText().toString());
        // The photo is requested from the Amazon_URL string followed by the gossip's imageURL.
        assertTrue(controllerOf(image, R.id.fragment_image_gossip_img).contains(main.getString(R.string.Amazon_URL) + "/gossips/i-image.jpg"));

        View page = show(3);
        // The video page's still image is shown blurred.
        assertTrue(controllerOf(page, R.id.fragment_video_gossip_ImageView_video).contains("BlurFrescoTransformation"));
        TestSupport.await(() -> page.findViewById(R.id.fragment_video_gossip_layout_included).getVisibility() == View.VISIBLE, 20000);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The downloaded video is the first .mp4 in the app's cache directory.
        File played = InputOutputUtils.getCacheAppDirectory(main).listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        assertEquals(DataSource.toDataSource(main, Uri.fromFile(played)), player.getDataSource());
        // The played file holds exactly the uploaded bytes.
        assertEquals(new String(video), new String(Files.readAllBytes(played.toPath())));

        // leaving the video drops its file; coming back downloads and plays it again
        show(2);
        assertFalse(played.exists());
        show(3);
        TestSupport.await(() -> played.exists() && players.get(players.size() - 1) != player
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED, 20000);
        // Waits 1.5 s of real time so any fetch still under way has answered before the pages are
        // compared.
        long settled = System.currentTimeMillis() + 1500; // any fetch under way answers meanwhile
        TestSupport.await(() -> System.currentTimeMillis() > settled, 5000);
        assertEquals("the feed stays as it is", "[Begin, Text, Image, Video, Begin]", pages());
    }

    static String controllerOf(View page, int id) {
        return String.valueOf(((SimpleDraweeView) page.findViewById(id)).getController());
    }

    @Test
    public void aVideoThatCannotPlayIsSkipped() {
        gossip("\"type\":\"PROOF\",\"imageURL\":\"/gossips/v-image.jpg\",\"videoURL\":\"/gossips/missing-video.mp4\"");
        openFeed();
        pager.setCurrentItem(1, false);
        // A video that cannot be downloaded removes its page and shows a dialog.
        TestSupport.await(() -> "[Begin]".equals(pages()), 20000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tagsShowOnlyPeopleInMyContactsAndAFeaturedGossipShowsItsName() {
        gossip(rumor("tagged"), "{\"username\":\"Bob\",\"_phones\":[\"+33699999999\"],\"phones\":[\"x\"]}");
        gossip(rumor("featured") + ",\"featured\":true,\"featuredLinkedUserName\":\"Star\"");
        openFeed();

        View featured = show(1);
        assertEquals("Star", ((TextView) featured.findViewById(R.id.featured_name)).getText().toString());
        // A featured gossip shows its name and hides the tag list.
        assertEquals(View.GONE, featured.findViewById(R.id.gossip_list_tags_container).getVisibility());

        ListView tags = (ListView) show(2).findViewById(R.id.fragment_text_gossip_list_tags);
        // Bob's number isn't in the address book, so only Alice is listed, with an "@" before her
        // name.
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("@Alice", tags.getAdapter().getItem(0));
    }

    @Test
    public void reportAddsMeToReportedByAndBlockLeavesTheAuthorOutOfTheNextFeed() {
        String second = gossip(rumor("second"));
        String first = gossip(rumor("first"));
        openFeed();

        show(1);
        // The first page is only reported; the second is reported and its author blocked.
        report(R.id.dialog_report_yes_btn);
        awaitServerListHas("classes/Gossip/" + first, "reportedBy", me);

        show(2);
        report(R.id.dialog_report_block_btn);
        awaitServerListHas("classes/Gossip/" + second, "reportedBy", me);
        // Blocking adds the author to this user's blockedUsers.
        awaitServerListHas("users/" + me, "blockedUsers", author);

        gossip(rumor("by the blocked author"));
        // From here gossips are made by a new author the user hasn't blocked.
        author = newUser();
        gossip(rumor("by someone else"));
        show(0);
        main.findViewById(R.id.fragment_begin_btn_arrow).performClick();
        awaitTitleIsNot(R.string.LoadingNewGossips);
        // After fetching again only the new author's gossip comes back; neither the reported
        // gossips nor the blocked author's new one do.
        assertEquals("[Begin, Text, Begin]", pages());
        assertEquals("by someone else", ((TextView) show(1).findViewById(R.id.fragment_text_gossip_txt_title)).getText().toString());
    }

    void report(int button) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_img_right).getVisibility());
        main.findViewById(R.id.toolbar_img_right).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        // The report dialog is found by its fragment tag once the looper has run the + click.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_REPORT_DIALOG")).getDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void likingAGossipStoresOneLikeAndTheLikedState() throws Exception {
        String id = gossip(rumor("to like"));
        openFeed();
        // The feed's first cached gossip is the one just stored, handed to likeGossip as the app
        // would.
        Gossip shown = GossipCacheManager.getInstance().getListGossip().get(0);

        ParseTasks.likeGossip(shown, main, false);
        TestSupport.await(() -> LikesManager.getInstance(main).isGossipLiked(id), 20000);
        String where = URLEncoder.encode("{\"linkedGossip\":{\"__type\":\"Pointer\",\"className\":\"Gossip\",\"objectId\":\"" + id + "\"}}", "UTF-8");
        assertEquals(1, serverList("classes/Like?where=" + where, "results").length());
        TestSupport.await(() -> TestSupport.rest("GET", "classes/Gossip/" + id, null).optInt("likesCount") == 1, 20000);
    }
}
