/*
 * Stand-in for the hosted chat SDK: one inserted, updated or deleted conversation or message.
 */
package com.calroto.sdk.changes;

public class LayerChange {

    public enum Type { INSERT, UPDATE, DELETE }

    private final Type changeType;
    private final Object object;

    public LayerChange(Type changeType, Object object) {
        this.changeType = changeType;
        this.object = object;
    }

    public Type getChangeType() {
        return changeType;
    }

    /**
     * The Conversation or the Message that changed.
     */
    public Object getObject() {
        return object;
    }
}
