/*
 * Exercises the app's chat against the local Parse server and a LayerClient chat service. Helpers
 * link a fresh phone number through the server's cloud functions and sign other people's clients
 * in with tokens the server makes. Chat user ids are the MD5 hex of phone numbers, so the app's
 * user and the others are both addressed as md5(phone). The tests cover sign-in at start, the
 * unread badge broadcasts, the conversation list and its message cells, and group creation from
 * picked contacts in app modes 1 and 2, along with the refusals. Asynchronous steps are waited on
 * through TestSupport.await with millisecond limits.
 */
package com.fendara.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calroto.atlas.LayerUtils;
import com.calroto.atlas.cells.GIFCell;
import com.calroto.atlas.cells.GossipCell;
import com.calroto.atlas.cells.ImageCell;
import com.calroto.atlas.messenger.screens.AtlasConversationsScreen;
import com.calroto.atlas.views.AtlasMessagesList;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.fendara.R;
import com.fendara.TestAddressBook;
import com.fendara.TestSupport;
import com.fendara.activities.MainActivity;
import com.fendara.activities.MessageActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.feature.chat.SelectChatUsersListActivity;
import com.fendara.managers.ContactsManager;
import com.fendara.utils.SPUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The chat against the local server and the in-process chat service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The application Robolectric created for this test; its chat client is the one the tests
     * drive.
     */
    private final GossipApplication app = (GossipApplication) RuntimeEnvironment.getApplication();

    static String newPhone() {
        // Produces +336 followed by an eight-digit number from 10000000 to 99999998, so nextInt 5
        // gives +33610000005 and no zero padding is needed.
        return "+336" + (10000000 + new Random().nextInt(89999999));
    }

    static String md5(String s) {
        // Lower-case hex of the MD5 digest, the form the tests use as a chat user id.
        return Hex.encodeHexString(DigestUtils.md5(s));
    }

    /** A new user links a new phone number, as the app's phone linking does; returns the number. */
    static String linkNewPhone() throws Exception {
        String phone = newPhone();
        // Asking the server to send a code creates a Verification row for the number, which the
        // next line reads back over REST.
        ParseCloud.callFunction("sendVerification", Collections.singletonMap("phone", phone));
        String where = URLEncoder.encode("{\"phone\":\"" + phone + "\"}", "UTF-8");
        String code = TestSupport.rest("GET", "classes/Verification?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("code");
        // The server answers with a session token for the user owning the number. become makes
        // that user current in place of the anonymous one.
        Map<String, String> result = ParseCloud.callFunction("validateAndConnect", Collections.singletonMap("connectNumber", code));
        ParseUser.become(result.get("token"));
        return phone;
    }

    /** Another person's chat client, signed in with a token the server made for that user id. */
    static LayerClient otherClient(Context context, final String userId) {
        final LayerClient client = LayerClient.newInstance(context, "gossip-chat");
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            // Each challenge is answered with a token from generateLayerToken for this nonce and
            // user id. Any failure of the cloud call is rethrown as an AssertionError.
            public void onAuthenticationChallenge(LayerClient c, String nonce) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("nonce", nonce);
                params.put("userID", userId);
                try {
                    c.answerAuthenticationChallenge(ParseCloud.<String>callFunction("generateLayerToken", params));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            public void onAuthenticated(LayerClient c, String id) {
            }

            public void onDeauthenticated(LayerClient c) {
            }

            public void onAuthenticationError(LayerClient c, LayerException e) {
            }
        });
        client.authenticate();
        // Returns only once the client is authenticated, with a 20000 ms limit.
        TestSupport.await(client::isAuthenticated, 20000);
        return client;
    }

    static Conversation send(LayerClient from, Conversation conversation, MessagePart... parts) {
        // Sends one message made of the given parts on the conversation and returns the same
        // conversation that was passed in.
        conversation.send(from.newMessage(Arrays.asList(parts)));
        return conversation;
    }

    /** What the tabs home's badge receiver would get from ChatReceiver. */
    static class Badge extends BroadcastReceiver {
        /**
         * Each broadcast's MESSAGES_NO extra, in arrival order. A broadcast that lacks the extra
         * is recorded as -2.
         */
        final List<Integer> counts = new ArrayList<Integer>();

        Badge(Context context) {
            // Registering in the constructor means counts only holds broadcasts sent after the
            // Badge is created.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.appligossip.intent.MESSAGES"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            counts.add(intent.getIntExtra("MESSAGES_NO", -2));
        }
    }

    private void contacts(String[]... people) {
        TestAddressBook.install(people);
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        final boolean[] loaded = {false};
        ContactsManager.getInstance().fetchContacts(app, list -> loaded[0] = true);
        // Waits up to 10000 ms for the contact manager's callback after the test address book is
        // installed.
        TestSupport.await(() -> loaded[0], 10000);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MainActivity openConversations() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.executeFragment(new AtlasConversationsScreen(), false, false, true);
        TestSupport.await(() -> app.getLayerClient() != null && app.getLayerClient().isConnected(), 20000);
        return main;
    }

    private void startChat() {
        // Starts the chat client for the app's id directly, without going through an activity.
        app.initLayerClient(app.getAppId());
        TestSupport.await(() -> app.getLayerClient().isConnected(), 20000);
    }

    @Test
    public void atStartAUserWithALinkedPhoneIsSignedInToTheChatAndConnected() throws Exception {
        String phone = linkNewPhone();
        app.onCreate(); // the app starting again, with that user
        // Authentication and connection finish asynchronously after onCreate, so both are polled.
        TestSupport.await(() -> app.getLayerClient().isAuthenticated() && app.getLayerClient().isConnected(), 20000);
        // The authenticated chat id must be the MD5 hex of the linked phone.
        assertEquals(md5(phone), app.getLayerClient().getAuthenticatedUserId());
    }

    @Test
    public void aMessageFromSomeoneElseRaisesTheUnreadCountThroughChatReceiver() throws Exception {
        String me = md5(linkNewPhone());
        startChat();
        Badge badge = new Badge(app);
        // Bob is a second client for a fresh number that is not in any address book.
        LayerClient bob = otherClient(app, md5(newPhone()));

        Conversation conversation = bob.newConversation(new ConversationOptions(), Collections.singletonList(me));
        send(bob, conversation, bob.newMessagePart("text/plain", "hi".getBytes()));
        // One message from Bob gives exactly one broadcast, with count 1, and the same count is
        // stored through SPUtils.
        TestSupport.await(() -> badge.counts.equals(Collections.singletonList(1)), 10000);
        assertEquals(1, SPUtils.getChatMessagesNo(app));

        LayerClient mine = app.getLayerClient();
        // The app user's own message adds no unread count. After it and Bob's second message, the
        // broadcasts are exactly 1 then 2.
        send(mine, conversation, mine.newMessagePart("text/plain", "hello".getBytes()));
        send(bob, conversation, bob.newMessagePart("text/plain", "you there?".getBytes()));
        TestSupport.await(() -> badge.counts.size() == 2, 10000);
        assertEquals(Arrays.asList(1, 2), badge.counts);

        // Opening the conversations list resets the count: a third broadcast carries 0, and the
        // stored value is 0.
        openConversations();
        TestSupport.await(() -> badge.counts.size() == 3, 10000);
        assertEquals(0, (int) badge.counts.get(2));
        assertEquals(0, SPUtils.getChatMessagesNo(app));
    }

    @Test
    public void theListShowsNamedConversationsWithSomeoneElseAndOpensOneOnItsMessages() throws Exception {
        String me = md5(linkNewPhone());
        String bobPhone = newPhone();
        // Bob's number is in the address book, so his participant name can be shown.
        contacts(new String[]{"Bob", bobPhone});
        MainActivity main = openConversations();
        assertEquals("Conversations", ((TextView) main.findViewById(R.id.toolbar_txt_title)).getText().toString());
        LayerClient mine = app.getLayerClient();
        // A named conversation with only the app user in it must not be listed; the single row
        // expected below is Bob's.
        LayerUtils.putConversationName(mine.newConversation(new ConversationOptions(), new ArrayList<String>()), "Only me");

        LayerClient bob = otherClient(app, md5(bobPhone));
        Conversation conversation = bob.newConversation(new ConversationOptions(), Collections.singletonList(me));
        LayerUtils.putConversationName(conversation, "Friends");
        // One message with text, image/gif and image/jpeg parts, which the message list must show
        // as three items.
        send(bob, conversation, bob.newMessagePart("text/plain", "hello".getBytes()),
                bob.newMessagePart("image/gif", new byte[]{71, 73, 70}), bob.newMessagePart("image/jpeg", new byte[]{1}));

        final ListView list = (ListView) main.findViewById(R.id.atlas_screen_conversations_conversations_list);
        TestSupport.await(() -> list.getAdapter().getCount() == 1, 10000);
        // The row view is built straight from the adapter, not taken from the laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Friends", text(row, R.id.atlas_conversation_view_name));
        // Participants show the contact name Bob, found through the md5 of his number, and do not
        // include the app user.
        assertEquals("Bob", text(row, R.id.atlas_conversation_view_participants));

        // Clicking the row opens its messages in the same activity, and the toolbar title becomes
        // the conversation name.
        list.performItemClick(row, 0, 0);
        TestSupport.await(() -> main.findViewById(R.id.atlas_screen_messages_messages_list) != null, 5000);
        assertEquals("Friends", ((TextView) main.findViewById(R.id.toolbar_txt_title)).getText().toString());
        AtlasMessagesList messages = (AtlasMessagesList) main.findViewById(R.id.atlas_screen_messages_messages_list);
        // Each message part is its own item: text gives a GossipCell, image/gif a GIFCell, and
        // image/jpeg exactly ImageCell rather than a subclass.
        assertEquals(3, messages.getAdapter().getCount());
        assertTrue(messages.getAdapter().getItem(0) instanceof GossipCell);
        assertTrue(messages.getAdapter().getItem(1) instanceof GIFCell);
        assertEquals(ImageCell.class, messages.getAdapter().getItem(2).getClass());
        assertEquals("hello", text(messages.getAdapter().getView(0, null, messages), R.id.myGossip_cell_text_txt));
    }

    private SelectChatUsersListActivity pickContacts(String[]... people) {
        contacts(people);
        final SelectChatUsersListActivity picker = Robolectric.buildActivity(SelectChatUsersListActivity.class).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.fragment_tag_contact_listview);
        // Waits until the list holds one row per person, then clicks each position with a null
        // view and the position as its id.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == people.length, 10000);
        for (int i = 0; i < people.length; i++) {
            list.performItemClick(null, i, i);
        }
        return picker;
    }

    private void nameTheChat(SelectChatUsersListActivity picker, String name) {
        // The toolbar's right image opens the naming dialog once contacts are picked.
        picker.findViewById(R.id.toolbar_img_right).performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null, 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_conversation_name_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the dialog's positive button has run before the
        // caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // apps 1 and 3
    @Test
    public void namingAGroupOfPickedContactsCreatesTheChatWithTheirNumbersAndAFirstMessage() throws Exception {
        String me = md5(linkNewPhone());
        startChat();
        String ann = newPhone(), bob = newPhone();
        // as people type them: with spaces, and in national form on a French SIM
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // Ann's number is typed with spaces after +33 and after the 6, so +33612345678 becomes +33
        // 6 12345678, and Bob's has +33 replaced by 0. Both must still end up as the md5 of their
        // E.164 numbers.
        SelectChatUsersListActivity picker = pickContacts(new String[]{"Ann", ann.substring(0, 3) + " " + ann.substring(3, 4)
                + " " + ann.substring(4)}, new String[]{"Bob", "0" + bob.substring(3)});

        nameTheChat(picker, "Friends");

        // The picker closes itself once the chat is created.
        assertTrue(picker.isFinishing());
        List<Conversation> conversations = app.getLayerClient().getConversations();
        assertEquals(1, conversations.size());
        Conversation conversation = conversations.get(0);
        // Participants come in pick order, with the app user last.
        assertEquals(Arrays.asList(md5(ann), md5(bob), me), conversation.getParticipants());
        assertEquals("Friends", LayerUtils.getConversationName(conversation));
        MessagePart first = app.getLayerClient().getMessages(conversation).get(0).getMessageParts().get(0);
        assertEquals("text/plain", first.getMimeType());
        // The new chat's first message is a text/plain part with no bytes.
        assertEquals(0, first.getData().length);
    }

    // app 2
    @Test
    public void inApp2NamingTheGroupSavesAConversationAndShowsIt() throws Exception {
        linkNewPhone();
        String ann = newPhone(), bob = newPhone();
        // GOSSIP_APP is static and shared by every test, so finally sets it back to 1 even when an
        // assertion fails.
        SplashActivity.GOSSIP_APP = 2;
        try {
            SelectChatUsersListActivity picker = pickContacts(new String[]{"Ann", ann}, new String[]{"Bob", bob});
            nameTheChat(picker, "Friends");
            Intent next = TestSupport.awaitNextStartedActivity(picker, 20000);
            assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());

            // In app 2 the conversation is a Parse object, and its id is passed in the
            // conversation.parseID extra.
            ParseObject saved = ParseQuery.getQuery("Conversation").get(next.getStringExtra("conversation.parseID"));
            assertEquals("Friends", saved.getString("name"));
            assertEquals(ParseUser.getCurrentUser().getObjectId(), saved.getParseUser("createdBy").getObjectId());
            // participants holds two entries, as many as the people picked.
            assertEquals(2, saved.getJSONArray("participants").length());

            MessageActivity shown = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
            assertEquals("Friends", text(shown.getWindow().getDecorView(), R.id.message_conversation_name));
            assertEquals("Ann, Bob", text(shown.getWindow().getDecorView(), R.id.message_conversation_participants));
        } finally {
            SplashActivity.GOSSIP_APP = 1;
        }
    }

    @Test
    public void noContactPickedOrAnEmptyNameIsRefused() throws Exception {
        linkNewPhone();
        startChat();
        // With no people, the await passes at count 0. The tap then only shows the
        // UserTagMandatory toast and opens no dialog.
        SelectChatUsersListActivity picker = pickContacts();
        picker.findViewById(R.id.toolbar_img_right).performClick();
        assertEquals(picker.getString(R.string.UserTagMandatory), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        picker = pickContacts(new String[]{"Ann", newPhone()});
        // An empty name is refused with a toast, and the chat client ends with no conversations.
        nameTheChat(picker, "");
        assertEquals(picker.getString(R.string.conversation_name_must_be_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getLayerClient().getConversations().size());

        // a tap while the address book is still loading
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // With AsyncTask work paused, the address book never finishes loading. This tap therefore
        // comes before any contact exists and gets the same refusal.
        SelectChatUsersListActivity early = Robolectric.buildActivity(SelectChatUsersListActivity.class).setup().get();
        early.findViewById(R.id.toolbar_img_right).performClick();
        assertEquals(early.getString(R.string.UserTagMandatory), ShadowToast.getTextOfLatestToast());
    }
}
