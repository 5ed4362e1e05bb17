package com.fendara.interfaces;

import com.fendara.models.Gossip;

import java.util.ArrayList;

public interface FetchGossipListener {

    void onFetchGossipSuccess(ArrayList<Gossip> gossips);

    /**
     * @param error the server's message, or null when there is no user or no network
     */
    void onFetchGossipFailed(String error);
}
