package com.fendara.fragments_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calroto.atlas.messenger.screens.AtlasConversationsScreen;
import com.fendara.R;
import com.fendara.TestSupport;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.activities.VideoPlayerActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments_v3.dialogs.ContactsFragmentDialog;
import com.fendara.fragments_v3.itemGossips.ChannelGossipDialogFragment;
import com.fendara.fragments_v3.itemGossips.ImageGossipFragment_v3;
import com.fendara.fragments_v3.itemGossips.TextGossipFragment_v3;
import com.fendara.fragments_v3.itemGossips.VideoGossipFragment_v3;
import com.fendara.managers.FetchChannelsManager;
import com.fendara.managers.FetchNotificationsManager;
import com.fendara.managers.GossipCacheManager;
import com.fendara.managers.LikesManager;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseImageView;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The tabs home (app 3) against the local server: the gossip list, a detail with its comments,
 * the channel gossips, the channel subscriptions and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private String me;
    private String hash;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{GossipCacheManager.class, FetchChannelsManager.class,
                FetchNotificationsManager.class, LikesManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        Tab1Fragment.doRefresh = true;
        Tab3Fragment.doRefresh = false;
        SplashActivity.GOSSIP_APP = 3;
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        me = ParseUser.getCurrentUser().getObjectId();
        hash = uid();
        TestSupport.rest("PUT", "users/" + me, "{\"linkedHashs\":[\"" + hash + "\"]}");
    }

    @After
    public void tearDown() {
        SplashActivity.GOSSIP_APP = 1;
    }

    private static String uid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    private static String create(String className, String json) {
        return TestSupport.rest("POST", "classes/" + className, json).optString("objectId");
    }

    private String gossip(String text, String more) {
        return create("Gossip", "{\"text\":\"" + text + "\",\"type\":\"RUMOR\",\"color\":\"112233|445566\",\"createdBy\":"
                + pointer("_User", me) + ",\"linkedUsers\":[{\"username\":\"Ann\",\"phones\":[\"" + hash + "\"],\"_phones\":[]}]" + more + "}");
    }

    private static String comment(String gossip, String author, String text) {
        return create("Comment", "{\"text\":\"" + text + "\",\"linkedGossip\":" + pointer("Gossip", gossip)
                + ",\"createdBy\":" + pointer("_User", author) + "}");
    }

    private static String newUser() {
        return TestSupport.rest("POST", "users", "{\"username\":\"" + uid() + "\",\"password\":\"p\"}").optString("objectId");
    }

    private static JSONObject find(String className, String where) throws Exception {
        return TestSupport.rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null);
    }

    /**
     * Runs the main looper, its clock included (layout, pager), until the condition holds.
     */
    private static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> tab(Tab1Fragment.class) != null);
    }

    private MainFragment home() {
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.getUserVisibleHint()) {
                return (T) f;
            }
        }
        return null;
    }

    private Fragment shown(Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The rows' texts, once the list holds that many.
     */
    private static ArrayList<String> rows(final ListView list, final int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(text(row(list, i), R.id.tv_rumor_text));
        }
        return texts;
    }

    private void click(int id) {
        home().getView().findViewById(id).performClick();
    }

    @Test
    public void tabsHomeShowsTheUnreadChatCountAndOpensTheConversations() {
        startApp();
        TextView badge = (TextView) main.findViewById(R.id.main_chat_badge);
        assertEquals(View.GONE, badge.getVisibility());

        main.sendBroadcast(new Intent("com.chatapp.intent.MESSAGES").putExtra("MESSAGES_NO", 3));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());

        click(R.id.main_tab_channels);
        waitFor(() -> tab(Tab2Fragment.class) != null);
        assertTrue(main.findViewById(R.id.main_tab_channels).isSelected());
        assertFalse(main.findViewById(R.id.main_tab_gossips).isSelected());

        main.findViewById(R.id.toolbar_img_left).performClick();
        waitFor(() -> shown(com.fendara.fragments.settings.SettingsFragment.class) != null);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_txt_title_custom).getVisibility());
        main.onBackPressed();
        waitFor(() -> tab(Tab2Fragment.class) != null);
        assertEquals("one screen back on the tabs", "[MainFragment]", TestSupport.screens(main));
        assertEquals(main.getString(R.string.my_channels), text(main.findViewById(R.id.toolbar), R.id.toolbar_txt_title_custom));

        click(R.id.main_btn_chat);
        waitFor(() -> shown(AtlasConversationsScreen.class) != null);
    }

    @Test
    public void gossipListRefreshesShowsMyLikesAndOpensTheDetail() throws Exception {
        String liked = gossip("liked " + hash, ",\"likesCount\":1");
        gossip("other " + hash, ",\"likesCount\":2");
        create("Like", "{\"createdBy\":" + pointer("_User", me) + ",\"linkedGossip\":" + pointer("Gossip", liked) + "}");
        startApp();
        SplashActivity.GOSSIP_APP = 1; // app 1 shows the likes, and reaches these tabs after posting
        final Tab1Fragment tab1 = tab(Tab1Fragment.class);
        ListView list = (ListView) tab1.getView().findViewById(R.id.list_gossips);
        assertEquals("newest first", "[other " + hash + ", liked " + hash + "]", rows(list, 2).toString());

        gossip("new " + hash, ",\"color\":\"plain\"");
        waitFor(() -> LikesManager.getInstance(main).isGossipLiked(liked));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab1.swipeLay, "mListener")).onRefresh();
        assertEquals("new " + hash, rows(list, 3).get(0));
        View reused = row(list, 1);
        list.getAdapter().getView(0, reused, list);
        assertFalse("a gossip with no gradient does not keep the last one", reused.getBackground() instanceof GradientDrawable);
        TextView likes = (TextView) row(list, 2).findViewById(R.id.tv_likes);
        assertEquals("1", likes.getText().toString());
        assertEquals(R.drawable.icon_like_on_cell, shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.icon_like_cell, shadowOf(((TextView) row(list, 1).findViewById(R.id.tv_likes))
                .getCompoundDrawables()[0]).getCreatedFromResId());

        list.performItemClick(row(list, 2), 2, 2);
        waitFor(() -> shown(TextGossipFragment_v3.class) != null && shown(TextGossipFragment_v3.class).getView() != null);
        assertEquals("liked " + hash, text(shown(TextGossipFragment_v3.class).getView(), R.id.fragment_text_gossip_txt_title));
        assertEquals("no \"My gossips\" over the detail", View.GONE, main.findViewById(R.id.toolbar_txt_title_custom).getVisibility());
    }

    @Test
    public void detailListsAnonymousCommentsAndPostsOne() throws Exception {
        String g = gossip("commented " + hash, "");
        String ann = newUser();
        String bob = newUser();
        comment(g, ann, "first");
        comment(g, bob, "second");
        comment(g, ann, "third");
        startApp();
        ListView list = (ListView) tab(Tab1Fragment.class).getView().findViewById(R.id.list_gossips);
        rows(list, 1);
        list.performItemClick(row(list, 0), 0, 0);
        waitFor(() -> shown(TextGossipFragment_v3.class) != null && shown(TextGossipFragment_v3.class).getView() != null);
        View detail = shown(TextGossipFragment_v3.class).getView();
        final ViewGroup comments = (ViewGroup) detail.findViewById(R.id.lay_comments);
        waitFor(() -> comments.getChildCount() == 3);
        assertEquals("3", text(detail, R.id.tv_comments_no));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            shown.append(text(comments.getChildAt(i), R.id.tv_anonym_sender)).append(':')
                    .append(text(comments.getChildAt(i), R.id.tv_comment_text)).append(' ');
        }
        assertEquals("anonymous1:third anonymous2:second anonymous1:first ", shown.toString());

        String mine = "mine " + hash;
        ((EditText) detail.findViewById(R.id.et_comment_content)).setText(mine);
        detail.findViewById(R.id.img_comment_sent).performClick();
        assertEquals("anonymous3", text(comments.getChildAt(3), R.id.tv_anonym_sender));
        assertEquals(mine, text(comments.getChildAt(3), R.id.tv_comment_text));
        String where = "{\"linkedGossip\":" + pointer("Gossip", g) + ",\"createdBy\":" + pointer("_User", me) + "}";
        waitFor(() -> find("Comment", where).getJSONArray("results").length() == 1);
        waitFor(() -> TestSupport.rest("GET", "classes/Gossip/" + g, null).optInt("commentsCount") == 1);
        waitFor(() -> find("Like", where).getJSONArray("results").length() == 1);
        waitFor(() -> Tab1Fragment.doRefresh);

        main.onBackPressed();
        waitFor(() -> {
            ListView again = tab(Tab1Fragment.class) == null ? null : (ListView) tab(Tab1Fragment.class).getView().findViewById(R.id.list_gossips);
            return again != null && again.getAdapter() != null && "1".equals(text(row(again, 0), R.id.tv_comments));
        });
    }

    @Test
    public void channelGossipsInTheDeviceLanguageOpenTheirLinkVideoAndShareSheet() throws Exception {
        String channel = create("Channel", "{\"name\":\"news " + hash + "\"}");
        TestSupport.rest("PUT", "users/" + me, "{\"subscribedChannels\":[\"" + channel + "\"]}");
        String more = ",\"channel\":\"" + channel + "\",\"link\":\"http://127.0.0.1/" + hash + "\"";
        gossip("elsewhere " + hash, more + ",\"language\":\"xx_XX\"");
        gossip("here " + hash, more + ",\"language\":\"" + Locale.getDefault() + "\",\"videoFullURL\":\"http://127.0.0.1:4568/v.mp4\"");
        startApp();
        click(R.id.main_tab_channels);
        waitFor(() -> tab(Tab2Fragment.class) != null);
        ListView list = (ListView) tab(Tab2Fragment.class).getView().findViewById(R.id.list_gossips);
        assertEquals("[here " + hash + "]", rows(list, 1).toString());

        View row = row(list, 0);
        list.performItemClick(row, 0, 0);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/" + hash, link.getDataString());

        row.findViewById(R.id.img_play).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals("http://127.0.0.1:4568/v.mp4",
                shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getVideoURIString());

        row.findViewById(R.id.img_share).performClick();
        assertEquals("here " + hash, TestSupport.shareSheetMessage());

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        waitFor(() -> tab(Tab2Fragment.class).getChildFragmentManager()
                .findFragmentByTag(ChannelGossipDialogFragment.class.getSimpleName()) != null);
        ChannelGossipDialogFragment popup = (ChannelGossipDialogFragment) tab(Tab2Fragment.class).getChildFragmentManager()
                .findFragmentByTag(ChannelGossipDialogFragment.class.getSimpleName());
        assertEquals("here " + hash, ((TextView) popup.getDialog().findViewById(R.id.tv_rumor_text)).getText().toString());
        TestSupport.rest("DELETE", "classes/Channel/" + channel, null);
    }

    @Test
    public void tappingAChannelCoverSubscribesThenUnsubscribesOnTheServer() throws Exception {
        JSONObject cover = TestSupport.rest("POST", "files/cover.png", "cover");
        String name = "channel " + hash;
        String channel = create("Channel", "{\"name\":\"" + name + "\",\"cover\":{\"__type\":\"File\",\"name\":\""
                + cover.getString("name") + "\"}}");
        startApp();
        click(R.id.main_tab_subscriptions);
        waitFor(() -> tab(Tab3Fragment.class) != null && main.findViewById(R.id.tv_c1) != null);
        View panel = tab(Tab3Fragment.class).getView();
        TextView label = (TextView) panel.findViewById(R.id.tv_abonaments);
        assertEquals("0 subscriptions", label.getText().toString());
        ParseImageView image = null;
        TextView title = null;
        int[] images = {R.id.img_c1, R.id.img_c2, R.id.img_c3, R.id.img_c4, R.id.img_c5, R.id.img_c6, R.id.img_c7};
        int[] titles = {R.id.tv_c1, R.id.tv_c2, R.id.tv_c3, R.id.tv_c4, R.id.tv_c5, R.id.tv_c6, R.id.tv_c7};
        ViewGroup rows = (ViewGroup) panel.findViewById(R.id.lay_container);
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int i = 0; i < 7; i++) {
                TextView t = (TextView) rows.getChildAt(r).findViewById(titles[i]);
                if (name.equals(t.getText().toString())) {
                    title = t;
                    image = (ParseImageView) rows.getChildAt(r).findViewById(images[i]);
                }
            }
        }
        assertNotNull("the channel is shown", image);

        image.performClick();
        assertEquals("1 subscriptions", label.getText().toString());
        assertTrue((title.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        waitFor(() -> subscriptions().contains(channel));

        image.performClick();
        assertEquals("0 subscriptions", label.getText().toString());
        waitFor(() -> !subscriptions().contains(channel));

        // subscribed again from another start: a new start shows what the server holds
        TestSupport.rest("PUT", "users/" + me, "{\"subscribedChannels\":[\"" + channel + "\"]}");
        main.getSharedPreferences(main.getString(R.string.SharedPrefTuto), Context.MODE_PRIVATE).edit()
                .putBoolean(main.getString(R.string.SharedPrefShowTuto), false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.awaitNextStartedActivity(splash, 20000)).setup().get();
        waitFor(() -> tab(Tab1Fragment.class) != null);
        click(R.id.main_tab_subscriptions);
        waitFor(() -> tab(Tab3Fragment.class) != null && main.findViewById(R.id.tv_c1) != null);
        assertEquals("1 subscriptions", text(tab(Tab3Fragment.class).getView(), R.id.tv_abonaments));
        TestSupport.rest("DELETE", "classes/Channel/" + channel, null);
    }

    private String subscriptions() {
        return String.valueOf(TestSupport.rest("GET", "users/" + me, null).optJSONArray("subscribedChannels"));
    }

    @Test
    public void notificationsColourCommentsNewSinceLastTimeAndShowTheGossipPicture() throws Exception {
        String ann = newUser();
        String pictured = gossip("pictured", ",\"imageURL\":\"/gossips/" + hash + ".jpg\"");
        String plain = gossip("plain", "");
        comment(pictured, ann, "seen");
        startApp();
        openNotifications(1);
        main.onBackPressed();
        waitFor(() -> tab(Tab1Fragment.class) != null);
        comment(plain, ann, "fresh");
        ListView again = openNotifications(2);

        View fresh = row(again, 0);
        View seen = row(again, 1);
        assertEquals("fresh", text(fresh, R.id.tv_notif_text));
        assertEquals(Color.parseColor("#A21036"), bubble(fresh));
        GradientDrawable circle = (GradientDrawable) ((android.widget.ImageView) fresh.findViewById(R.id.img_gossip_image)).getDrawable();
        assertEquals(Color.parseColor("#112233"), circle.getColor().getDefaultColor());
        assertEquals(Color.parseColor("#4E545D"), bubble(seen));
        String picture = main.getString(R.string.Amazon_URL) + "/gossips/" + hash + ".jpg";
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) seen.findViewById(R.id.img_gossip_image))
                .getController().toString().contains(picture));
    }

    private ListView openNotifications(final int count) {
        click(R.id.main_btn_notifications);
        waitFor(() -> shown(NotificationsFragment.class) != null && main.findViewById(R.id.list_notifications) != null);
        final ListView list = (ListView) main.findViewById(R.id.list_notifications);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static int bubble(View row) {
        return ((GradientDrawable) ((android.widget.ImageView) row.findViewById(R.id.img_notif_buble)).getDrawable())
                .getColor().getDefaultColor();
    }

    @Test
    public void emptyFeedOffersToInviteContacts() throws Exception {
        InternalContact zoe = new InternalContact(1, "1", "Zoe");
        zoe.addNumber("+33600000001", "mobile");
        InternalContact max = new InternalContact(2, "2", "Max");
        max.addNumber("+33600000002", "mobile");
        ArrayList<InternalContact> contacts = new ArrayList<>();
        contacts.add(zoe);
        contacts.add(max);
        waitFor(() -> GossipApplication.getInstance().getContacts() != null);
        ReflectionHelpers.setField(GossipApplication.getInstance(), "contacts", contacts);
        startApp();
        waitFor(() -> tab(Tab1Fragment.class).getChildFragmentManager()
                .findFragmentByTag(ContactsFragmentDialog.class.getSimpleName()) != null);
        settle();
        int shownDialogs = 0;
        for (Fragment f : tab(Tab1Fragment.class).getChildFragmentManager().getFragments()) {
            shownDialogs += f instanceof ContactsFragmentDialog ? 1 : 0;
        }
        assertEquals("one invitation popup", 1, shownDialogs);
        android.app.Dialog dialog = ((ContactsFragmentDialog) tab(Tab1Fragment.class).getChildFragmentManager()
                .findFragmentByTag(ContactsFragmentDialog.class.getSimpleName())).getDialog();
        ListView names = (ListView) dialog.findViewById(R.id.list_popup_contacts);
        assertEquals("Max", names.getAdapter().getItem(1));
        names.setItemChecked(1, true);
        String sender = "sender " + hash;
        ((EditText) dialog.findViewById(R.id.et_name)).setText(sender);
        dialog.findViewById(R.id.btn_accept).performClick();

        waitFor(() -> find("Invitation", "{\"username\":\"" + sender + "\"}").getJSONArray("results").length() == 1);
        JSONObject invitation = find("Invitation", "{\"username\":\"" + sender + "\"}").getJSONArray("results").getJSONObject(0);
        assertEquals("[\"+33600000002\"]", invitation.getJSONArray("phones").toString());
    }

    /** Lets the answers of any fetch still under way arrive. */
    private static void settle() {
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void aLinkedPhoneWithAnEmptyListStartsUnderTheLogoWithOneFacebookPopup() throws Exception {
        TestSupport.rest("PUT", "users/" + me, "{\"phone\":\"+336" + (10000000 + new java.util.Random().nextInt(89999999)) + "\"}");
        ParseUser.getCurrentUser().fetch();
        startApp();
        Thread.sleep(1500); // each fetch under way answers before the main thread runs again
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TAG_FACEBOOK_DIALOG") != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_img_logo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_txt_title_custom).getVisibility());
    }

    @Test
    public void aGossipOpensTheDetailOfItsKind() {
        startApp();
        String[][] kinds = {{"RUMOR", ""}, {"PROOF", ""}, {"PROOF", "/gossips/v.mp4"}};
        Class<?>[] details = {TextGossipFragment_v3.class, ImageGossipFragment_v3.class, VideoGossipFragment_v3.class};
        for (int i = 0; i < 3; i++) {
            Gossip g = new Gossip();
            g.setText("kind " + i);
            g.setType(kinds[i][0]);
            g.setVideoUrl(kinds[i][1]);
            ArrayList<Gossip> cached = new ArrayList<>();
            cached.add(g);
            GossipCacheManager.getInstance().setListGossip(cached);
            main.loadGossip(g, 0);
            final Class<?> detail = details[i];
            waitFor(() -> shown(detail) != null);
        }
    }
}
