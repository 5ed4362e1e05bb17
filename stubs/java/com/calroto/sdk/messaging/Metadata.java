/*
 * Stand-in for the hosted chat SDK: the key-value data kept with a conversation.
 */
package com.calroto.sdk.messaging;

import java.util.HashMap;

public class Metadata extends HashMap<String, Object> {

    public static Metadata newInstance() {
        return new Metadata();
    }
}
