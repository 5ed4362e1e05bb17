/*
 * Stand-in for the hosted chat SDK (the error of a refused conversation).
 */
package com.calroto.sdk.exceptions;

public class LayerConversationException extends LayerException {

    public LayerConversationException(String message) {
        super(message);
    }
}
