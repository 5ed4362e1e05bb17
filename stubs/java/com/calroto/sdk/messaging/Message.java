/*
 * Stand-in for the hosted chat SDK: a message, its parts and who sent it.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Message {

    private final Uri id = Uri.parse("layer:///messages/" + UUID.randomUUID());
    private final String sentByUserId;
    private final List<MessagePart> parts;
    Conversation conversation;

    public Message(String sentByUserId, List<MessagePart> parts) {
        this.sentByUserId = sentByUserId;
        this.parts = Collections.unmodifiableList(new ArrayList<MessagePart>(parts));
        for (int i = 0; i < parts.size(); i++) {
            parts.get(i).id = Uri.withAppendedPath(id, "parts/" + i);
        }
    }

    public Uri getId() {
        return id;
    }

    public String getSentByUserId() {
        return sentByUserId;
    }

    public List<MessagePart> getMessageParts() {
        return parts;
    }

    /**
     * Null until it is sent.
     */
    public Conversation getConversation() {
        return conversation;
    }
}
