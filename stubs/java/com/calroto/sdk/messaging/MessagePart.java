/*
 * Stand-in for the hosted chat SDK: one typed piece of a message; its content is always on the
 * device here.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

public class MessagePart {

    private final String mimeType;
    private final byte[] data;
    Uri id;

    public MessagePart(String mimeType, byte[] data) {
        this.mimeType = mimeType;
        this.data = data;
    }

    /**
     * Null until the part is put in a message.
     */
    public Uri getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isContentReady() {
        return true;
    }
}
