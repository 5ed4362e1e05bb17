/*
 * Stand-in for the hosted chat SDK (its error type); the real service can't be had here.
 */
package com.calroto.sdk.exceptions;

public class LayerException extends Exception {

    public LayerException(String message) {
        super(message);
    }
}
