/*
 * Static helpers for gossip screens: finding a cached channel by id, opening a Branch share sheet
 * for a gossip, and matching phone numbers against the current user's hashed phone or the app's
 * stored contacts. Nothing is kept between calls; each method reads the channel cache, the Parse
 * current user or the application's contact list at the moment it is called.
 */
package com.fendara.views.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fendara.applications.GossipApplication;
import com.fendara.managers.FetchChannelsManager;
import com.fendara.models.Channel;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.fendara.models.InternalContactPhone;
import com.parse.ParseUser;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GossipUtils {

    private static final String TAG = GossipUtils.class.getSimpleName();

    /**
     * Scans the cached channels in order and returns the first whose object id equals channelId;
     * it returns null when the cache is null or no channel matches, including for a null
     * channelId.
     */
    public static Channel getChannel(String channelId) {
        ArrayList<Channel> channels = FetchChannelsManager.getInstance().getCachedChannels();
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.getObjectId().equals(channelId)) {
                    return channel;
                }
            }
        }

        return null;
    }

    /**
     * The context is cast to Activity to show the sheet, so passing any other Context throws
     * ClassCastException. The link sends desktop visitors to the gossip's full image and carries
     * the gossip id both in the canonical identifier and as metadata.
     */
    public static void shareGossip(Context ctx, Gossip gossip) {
        String coverURL = gossip.getImageFullUrl();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("android")
                .setFeature("sharing")
                .addControlParameter("$desktop_url", coverURL);

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("gossip/" + gossip.getObjectId())
                .setTitle(gossip.getText())
                .addContentMetadata("gossip", gossip.getObjectId())
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentImageUrl(coverURL);

        // The sheet uses the gossip text as its message and lists Facebook and email as preferred
        // sharing options.
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(ctx, "Gossip", gossip.getText())
                .setCopyUrlStyle(ctx.getResources().getDrawable(android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL);

        branchUniversalObject.showShareSheet((Activity) ctx, linkProperties, shareSheetStyle, new Branch.BranchLinkShareListener() {
            @Override
            public void onShareLinkDialogLaunched() {
            }

            @Override
            public void onShareLinkDialogDismissed() {
            }

            @Override
            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
            }

            @Override
            public void onChannelSelected(String channelName) {
            }
        });
    }

    /**
     * Each linked user is expected to be a JSON object with a phones array, and the gossip counts
     * as tagged when any of those strings equals the current user's hashedPhone value. It returns
     * false when no user is logged in, the gossip has no linked users or the user has no hashed
     * phone.
     */
    public static boolean isCurrentUserTagged(Gossip gossipItem) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        JSONArray linkedContacts = gossipItem.getLinkedUsers();
        if (currentUser != null && linkedContacts != null) {
            String myPhone = (String) currentUser.get("hashedPhone");
            if (myPhone != null) {
                for (int i=0; i<linkedContacts.length(); i++) {
                    try {
                        JSONObject jObj = linkedContacts.getJSONObject(i);
                        JSONArray userHashPhones = jObj.getJSONArray("phones");
                        for (int ph=0; ph<userHashPhones.length(); ph++) {
                            if (userHashPhones.getString(ph).equals(myPhone)){
                                Log.i(TAG, "YOU ARE TAGGED !!!");
                                return true;
                            }
                            else{
                                Log.i(TAG, "YOU ARE NOT TAGGED");
                            }
                        }
                    } catch (JSONException e) {
                        // An entry that is not an object or has no phones array is skipped, and
                        // the scan moves on to the next entry.
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares by exact string equality against every number of every stored contact, so
     * differently formatted numbers do not match. phones must not be null; a null contact list
     * gives false.
     */
    public static boolean hasContact(String[] phones) {
        ArrayList<InternalContact> contacts = GossipApplication.getInstance().getContacts();
        if (contacts != null) {
            for (InternalContact contact : contacts) {
                for (InternalContactPhone icp : contact.numbers) {
                    for (int i = 0; i < phones.length; i++) {
                        if (phones[i].equals(icp.number)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
