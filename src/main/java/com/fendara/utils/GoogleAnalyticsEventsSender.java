/*
 * Names the analytics categories and actions used by the app; send writes each event as one info
 * log line and sends nothing further.
 */
package com.fendara.utils;

import com.alledex.common.Log;
import com.fendara.applications.GossipApplication;

/**
 * The analytics events of the app. The analytics service can't be had here: each event is only
 * logged.
 */
public class GoogleAnalyticsEventsSender {

    private static final String TAG = "Analytics";

    public static final String EV_CAT_GOSSIP = "Gossip";
    public static final String EV_CAT_MY_GOSSIP = "MyGossip";
    public static final String EV_CAT_CONNECTION = "Connection";
    public static final String EV_CAT_CONVERSATION = "Conversation";

    public static final String EV_ACT_START_GOSSIP = "StartGossip";
    public static final String EV_ACT_CANCEL_GOSSIP = "CancelGossip";
    public static final String EV_ACT_CREATED_GOSSIP = "CreatedGossip";
    public static final String EV_ACT_OPEN_GOSSIP = "OpenGossip";
    public static final String EV_ACT_LINK_FBK = "LinkFacebook";
    public static final String EV_ACT_UNLINK_PHONE = "UnlinkPhone";
    public static final String EV_ACT_CREATE_CONV = "CreateConversation";

    /**
     * For example, ("Gossip", "OpenGossip", "id") logs "Gossip / OpenGossip / id" under the tag
     * Analytics, and a null label prints as null.
     */
    public static void send(GossipApplication application, String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
