package com.fendara.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calroto.atlas.LayerUtils;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.fendara.TestSupport;
import com.fendara.applications.GossipApplication;
import com.fendara.utils.SPUtils;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The chat (J29-J32) against the local server and the in-process chat service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final GossipApplication app = (GossipApplication) RuntimeEnvironment.getApplication();

    static String newPhone() {
        return "+336" + (10000000 + new Random().nextInt(89999999));
    }

    static String md5(String s) {
        return Hex.encodeHexString(DigestUtils.md5(s));
    }

    /** A new user links a new phone number, as the app's phone linking does; returns the number. */
    static String linkNewPhone() throws Exception {
        String phone = newPhone();
        ParseCloud.callFunction("sendVerification", Collections.singletonMap("phone", phone));
        String where = URLEncoder.encode("{\"phone\":\"" + phone + "\"}", "UTF-8");
        String code = TestSupport.rest("GET", "classes/Verification?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("code");
        Map<String, String> result = ParseCloud.callFunction("validateAndConnect", Collections.singletonMap("connectNumber", code));
        ParseUser.become(result.get("token"));
        return phone;
    }

    /** Another person's chat client, signed in with a token the server made for that user id. */
    static LayerClient otherClient(Context context, final String userId) {
        final LayerClient client = LayerClient.newInstance(context, "gossip-chat");
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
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
        TestSupport.await(client::isAuthenticated, 20000);
        return client;
    }

    static Conversation send(LayerClient from, Conversation conversation, MessagePart... parts) {
        conversation.send(from.newMessage(Arrays.asList(parts)));
        return conversation;
    }

    /** What the tabs home's badge receiver would get from ChatReceiver. */
    static class Badge extends BroadcastReceiver {
        final List<Integer> counts = new ArrayList<Integer>();

        Badge(Context context) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.appligossip.intent.MESSAGES"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            counts.add(intent.getIntExtra("MESSAGES_NO", -2));
        }
    }

    private void startChat() {
        app.initLayerClient(app.getAppId());
        TestSupport.await(() -> app.getLayerClient().isConnected(), 20000);
    }

    // J29
    @Test
    public void atStartAUserWithALinkedPhoneIsSignedInToTheChatAndConnected() throws Exception {
        String phone = linkNewPhone();
        app.onCreate(); // the app starting again, with that user
        TestSupport.await(() -> app.getLayerClient().isAuthenticated() && app.getLayerClient().isConnected(), 20000);
        assertEquals(md5(phone), app.getLayerClient().getAuthenticatedUserId());
    }

    // J32
    @Test
    public void aMessageFromSomeoneElseRaisesTheUnreadCountThroughChatReceiver() throws Exception {
        String me = md5(linkNewPhone());
        startChat();
        Badge badge = new Badge(app);
        LayerClient bob = otherClient(app, md5(newPhone()));

        Conversation conversation = bob.newConversation(new ConversationOptions(), Collections.singletonList(me));
        send(bob, conversation, bob.newMessagePart("text/plain", "hi".getBytes()));
        TestSupport.await(() -> badge.counts.equals(Collections.singletonList(1)), 10000);
        assertEquals(1, SPUtils.getChatMessagesNo(app));

        LayerClient mine = app.getLayerClient();
        send(mine, conversation, mine.newMessagePart("text/plain", "hello".getBytes()));
        send(bob, conversation, bob.newMessagePart("text/plain", "you there?".getBytes()));
        TestSupport.await(() -> badge.counts.size() == 2, 10000);
        assertEquals(Arrays.asList(1, 2), badge.counts);
    }
}
