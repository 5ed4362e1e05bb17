/*
 * Callback of a channels fetch: the channels, or an error message.
 */
package com.fendara.interfaces;

import com.fendara.models.Channel;

import java.util.ArrayList;

public interface FetchChannelsListener {

    void onFetchSuccess(ArrayList<Channel> channels);

    void onFetchFailed(String error);
}
