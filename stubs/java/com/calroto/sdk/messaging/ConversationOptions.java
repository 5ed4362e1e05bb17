/*
 * Stand-in for the hosted chat SDK: how a new conversation is made. The options are taken and
 * ignored here: every new conversation is a new one, and delivery receipts do not exist.
 */
package com.calroto.sdk.messaging;

public class ConversationOptions {

    public ConversationOptions distinct(boolean distinct) {
        return this;
    }

    public ConversationOptions deliveryReceipts(boolean deliveryReceipts) {
        return this;
    }
}
