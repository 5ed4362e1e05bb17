/*
 * Stand-in for the hosted chat SDK: a conversation between user ids, kept by the in-process
 * service in LayerClient, so every client of a participant sees it.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Conversation {

    private final Uri id = Uri.parse("layer:///conversations/" + UUID.randomUUID());
    private final List<String> participants;
    private final Metadata metadata = Metadata.newInstance();

    public Conversation(List<String> participants) {
        this.participants = Collections.unmodifiableList(new ArrayList<String>(participants));
    }

    public Uri getId() {
        return id;
    }

    public List<String> getParticipants() {
        return participants;
    }

    /**
     * A copy: change it through putMetadata.
     */
    public Metadata getMetadata() {
        synchronized (metadata) {
            Metadata copy = Metadata.newInstance();
            copy.putAll(metadata);
            return copy;
        }
    }

    /**
     * @param merge keep the keys not given; false replaces the whole metadata
     */
    public void putMetadata(Metadata values, boolean merge) {
        synchronized (metadata) {
            if (!merge) {
                metadata.clear();
            }
            metadata.putAll(values);
        }
        LayerClient.publish(this, LayerChange.Type.UPDATE, this);
    }

    public void send(Message message) {
        message.conversation = this;
        LayerClient.publish(this, LayerChange.Type.INSERT, message);
    }

    public void delete(LayerClient.DeletionMode deletionMode) {
        LayerClient.publish(this, LayerChange.Type.DELETE, this);
    }
}
