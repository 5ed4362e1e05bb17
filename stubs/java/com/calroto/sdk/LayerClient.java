/*
 * Stand-in for the hosted chat SDK's client; the chat service can't be had here. It works for real
 * within one process: the conversations and messages live in this class, shared by every client,
 * so a message one user's client sends reaches the clients of the other participants. Sign-in is
 * the SDK's nonce challenge: authenticate() issues a nonce, and only an identity token made for
 * that nonce (header.payload.sig, the payload a base64url JSON {nce, prn, ...}) is accepted; its
 * "prn" becomes the user id. Every callback arrives on the main thread.
 */
package com.calroto.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.LayerConversationException;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayerClient {

    public enum DeletionMode { ALL_PARTICIPANTS }

    // the service: every conversation with its messages, and the clients to tell of changes
    private static final Map<Conversation, List<Message>> CONVERSATIONS = new HashMap<Conversation, List<Message>>();
    private static final Set<LayerClient> CLIENTS = Collections.newSetFromMap(new WeakHashMap<LayerClient, Boolean>());

    private final List<LayerAuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<LayerAuthenticationListener>();
    private final List<LayerConnectionListener> connectionListeners = new CopyOnWriteArrayList<LayerConnectionListener>();
    private final List<LayerChangeEventListener> eventListeners = new CopyOnWriteArrayList<LayerChangeEventListener>();

    private volatile String nonce;
    private volatile String userId;
    private volatile boolean connected;

    private LayerClient() {
    }

    /**
     * The app id names the app on the service; this process serves one app.
     */
    public static LayerClient newInstance(Context context, String appId) {
        LayerClient client = new LayerClient();
        synchronized (CLIENTS) {
            CLIENTS.add(client);
        }
        return client;
    }

    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.add(listener);
    }

    public void registerConnectionListener(LayerConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void registerEventListener(LayerChangeEventListener listener) {
        eventListeners.add(listener);
    }

    public void unregisterEventListener(LayerChangeEventListener listener) {
        eventListeners.remove(listener);
    }

    // ---------------------------------------------------------------- sign-in and connection

    public boolean isAuthenticated() {
        return userId != null;
    }

    public String getAuthenticatedUserId() {
        return userId;
    }

    /**
     * Issues a new nonce through onAuthenticationChallenge.
     */
    public void authenticate() {
        final String issued = UUID.randomUUID().toString();
        nonce = issued;
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onAuthenticationChallenge(LayerClient.this, issued);
                }
            }
        });
    }

    public void answerAuthenticationChallenge(String identityToken) {
        String user = null;
        try {
            String payload = identityToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            if (nonce != null && nonce.equals(claims.optString("nce"))) {
                user = claims.optString("prn", null);
            }
        } catch (Exception e) {
            // not a token: refused below
        }
        nonce = null;
        final String authenticated = user == null || user.length() == 0 ? null : user;
        userId = authenticated;
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    if (authenticated != null) {
                        listener.onAuthenticated(LayerClient.this, authenticated);
                    } else {
                        listener.onAuthenticationError(LayerClient.this,
                                new LayerException("the identity token does not answer the challenge"));
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerConnectionListener listener : connectionListeners) {
                    listener.onConnectionConnected(LayerClient.this);
                }
            }
        });
    }

    // ---------------------------------------------------------------- conversations and messages

    /**
     * The conversations the signed-in user takes part in.
     */
    public List<Conversation> getConversations() {
        List<Conversation> result = new ArrayList<Conversation>();
        synchronized (CONVERSATIONS) {
            for (Conversation conversation : CONVERSATIONS.keySet()) {
                if (conversation.getParticipants().contains(userId)) {
                    result.add(conversation);
                }
            }
        }
        return result;
    }

    public Conversation getConversation(Uri id) {
        for (Conversation conversation : getConversations()) {
            if (conversation.getId().equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * The conversation's messages, oldest first.
     */
    public List<Message> getMessages(Conversation conversation) {
        synchronized (CONVERSATIONS) {
            List<Message> messages = CONVERSATIONS.get(conversation);
            return messages == null || !conversation.getParticipants().contains(userId)
                    ? new ArrayList<Message>() : new ArrayList<Message>(messages);
        }
    }

    /**
     * A new conversation of the given users and the signed-in one.
     */
    public Conversation newConversation(ConversationOptions options, List<String> participantIds) throws LayerConversationException {
        if (!isAuthenticated()) {
            throw new LayerConversationException("not authenticated");
        }
        Set<String> participants = new LinkedHashSet<String>(participantIds);
        participants.add(userId);
        Conversation conversation = new Conversation(new ArrayList<String>(participants));
        publish(conversation, LayerChange.Type.INSERT, conversation);
        return conversation;
    }

    public MessagePart newMessagePart(String mimeType, byte[] data) {
        return new MessagePart(mimeType, data);
    }

    /**
     * A message from the signed-in user; send it with Conversation.send.
     */
    public Message newMessage(List<MessagePart> parts) {
        return new Message(userId, parts);
    }

    /**
     * The service side, called by Conversation: stores the change (a conversation inserted or
     * deleted, a message inserted) and tells the clients of the participants.
     */
    public static void publish(Conversation conversation, LayerChange.Type type, Object object) {
        List<LayerClient> clients;
        synchronized (CONVERSATIONS) {
            if (object == conversation && type == LayerChange.Type.INSERT) {
                CONVERSATIONS.put(conversation, new ArrayList<Message>());
            } else if (!CONVERSATIONS.containsKey(conversation)) {
                return;
            } else if (object == conversation && type == LayerChange.Type.DELETE) {
                CONVERSATIONS.remove(conversation);
            } else if (object instanceof Message) {
                CONVERSATIONS.get(conversation).add((Message) object);
            }
        }
        synchronized (CLIENTS) {
            clients = new ArrayList<LayerClient>(CLIENTS);
        }
        final List<LayerChange> changes = Collections.singletonList(new LayerChange(type, object));
        for (final LayerClient client : clients) {
            if (conversation.getParticipants().contains(client.userId)) {
                client.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LayerChangeEventListener listener : client.eventListeners) {
                            listener.onEventMainThread(new LayerChangeEvent(client, changes));
                        }
                    }
                });
            }
        }
    }

    private void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
