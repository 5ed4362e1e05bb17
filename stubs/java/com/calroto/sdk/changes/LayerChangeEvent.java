/*
 * Stand-in for the hosted chat SDK: the changes one client is told about at once.
 */
package com.calroto.sdk.changes;

import com.calroto.sdk.LayerClient;

import java.util.List;

public class LayerChangeEvent {

    private final LayerClient client;
    private final List<LayerChange> changes;

    public LayerChangeEvent(LayerClient client, List<LayerChange> changes) {
        this.client = client;
        this.changes = changes;
    }

    public LayerClient getClient() {
        return client;
    }

    public List<LayerChange> getChanges() {
        return changes;
    }
}
