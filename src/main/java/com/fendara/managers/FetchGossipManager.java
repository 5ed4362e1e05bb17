/*
 * Fetches gossip lists from two Parse cloud functions, named by the call_gossip_get_new and
 * get_channel_gossip string resources, and delivers them to a FetchGossipListener. Both methods
 * run the same gate: without network a MainActivity context gets onNetworkUnavailable, and
 * otherwise onFetchGossipFailed(null) is called; a missing user or unloaded user data also yields
 * onFetchGossipFailed(null). Server errors pass their message, and successful results arrive as a
 * new ArrayList. Nothing is stored between calls.
 */
package com.fendara.managers;

import android.content.Context;

import com.alledex.common.Log;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchGossipListener;
import com.fendara.models.Gossip;
import com.fendara.utils.NetworkUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FetchGossipManager {

	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static FetchGossipManager	instance;
	private static final String			TAG	= FetchGossipManager.class.getSimpleName();

	public static FetchGossipManager getInstance() {
		if (instance == null) {
			instance = new FetchGossipManager();
		}
		return instance;
	}

	/**
	 * Requests new gossips with an empty parameter map; unlike fetchGossipsChannels it sends no
	 * language and logs nothing.
	 */
	public void fetchGossips(final Context ctx, final FetchGossipListener fechListener) {

		if (NetworkUtils.isInternetExist(ctx)) {

			if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isDataAvailable()) {

				// Left empty, so the cloud function is called without arguments.
				HashMap<String, Object> params = new HashMap<String, Object>();
		
				ParseCloud.callFunctionInBackground(ctx.getString(R.string.call_gossip_get_new), params,
						new FunctionCallback<List<Gossip>>() {

							@Override
							public void done(List<Gossip> parseObjects, ParseException e) {
								if (e == null)
								{
									
									if (fechListener != null)
										fechListener.onFetchGossipSuccess(new ArrayList<Gossip>(parseObjects));
								}
								else {
									if (fechListener != null)
										fechListener.onFetchGossipFailed(e.getMessage());
								}
							}
						});

			}

			else {
				if (fechListener != null)
					fechListener.onFetchGossipFailed(null);
			}
		} else {
			if (ctx instanceof MainActivity) {
				((MainActivity) ctx).onNetworkUnavailable();
			} else {
				if (fechListener != null)
					fechListener.onFetchGossipFailed(null);
			}
		}

	}

	/**
	 * Requests channel gossips for the device's current locale.
	 */
	public void fetchGossipsChannels(final Context ctx, final FetchGossipListener fechListener) {

		if (NetworkUtils.isInternetExist(ctx)) {

			if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isDataAvailable()) {

				HashMap<String, Object> params = new HashMap<String, Object>();

                // Locale.toString joins language and country, so a US English device sends "en_US"
                // and a language-only locale sends just the language, such as "fr".
                String device_language = Locale.getDefault().toString();

				params.put("language", device_language);

				ParseCloud.callFunctionInBackground(ctx.getString(R.string.get_channel_gossip), params , new FunctionCallback<List<Gossip>>(){

					@Override
					public void done(List<Gossip> parseObjects, ParseException e) {
						if (e == null) {
						    Log.i(TAG, "Fetch gossip channels succeeded");

							if (fechListener != null)
								fechListener.onFetchGossipSuccess(new ArrayList<Gossip>(parseObjects));
						}
						else {
						    Log.e(TAG, "Error on channels:" + e.getMessage());
							if (fechListener != null)
								fechListener.onFetchGossipFailed(e.getMessage());
						}

					}});

			}

			else {
				if (fechListener != null)
					fechListener.onFetchGossipFailed(null);
			}
		} else {
			if (ctx instanceof MainActivity) {
				((MainActivity) ctx).onNetworkUnavailable();
			} else {
				if (fechListener != null)
					fechListener.onFetchGossipFailed(null);
			}
		}

	}


	
}
