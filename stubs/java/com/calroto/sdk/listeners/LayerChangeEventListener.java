/*
 * Stand-in for the hosted chat SDK: told about changed conversations and messages, on the main
 * thread.
 */
package com.calroto.sdk.listeners;

import com.calroto.sdk.changes.LayerChangeEvent;

public interface LayerChangeEventListener {

    void onEventMainThread(LayerChangeEvent event);
}
