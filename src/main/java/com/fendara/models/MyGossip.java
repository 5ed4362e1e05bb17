package com.fendara.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.fendara.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Gossip with a background gradient and a title built from its tagged users.
 */
public class MyGossip {

    private Gossip gossip;

    private GradientDrawable gradientDrawable;

    private String titleMyGossip;

    public MyGossip(Context context, Gossip g) {
        gossip = g;
        parseColorGradient(g);
        parseMyGossipTitle(context, g);
    }

    /**
     * The gradient stays null when the gossip or its color is missing.
     */
    private void parseColorGradient(Gossip gossipItem) {
        if (gossipItem == null) {
            gradientDrawable = null;
        } else {
            String colorParse = gossipItem.getColor();
            if (colorParse != null) {
                // The color is expected as two hex values without '#' joined by a pipe, e.g.
                // "ff0000|0000ff". The pipe is escaped because split takes a regex.
                String[] strColors = colorParse.split("\\|");
                if (strColors.length != 2 || TextUtils.isEmpty(strColors[0]) || TextUtils.isEmpty(strColors[1])) {
                    gradientDrawable = null;
                } else {
                    // Each default is used independently when its half fails to parse.
                    int color1 = Color.parseColor("#cf3e4c");
                    int color2 = Color.parseColor("#7e0e29");
                    try {
                        color1 = Color.parseColor("#" + strColors[0]);
                    } catch (Exception ex) {
                    }
                    try {
                        color2 = Color.parseColor("#" + strColors[1]);
                    } catch (Exception ex) {
                    }

                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR, new int[]{color1, color2});
                    gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gradientDrawable.setCornerRadius(0f);
                    this.gradientDrawable = gradientDrawable;
                }
            }
        }
    }

    private void parseMyGossipTitle(Context context, Gossip gossipItem) {
        ArrayList<String> listTags = parseTags(context, gossipItem);
        if (listTags != null && listTags.size() > 0) {
            int size;
            // At most the first two tags are shown, one per line. Three users give "tag1\ntag2";
            // trim drops the trailing newline.
            if (listTags.size() > 1) {
                size = 2;
            } else {
                size = listTags.size();
            }
            String str = "";
            for (int i = 0; i < size; i++) {
                str += listTags.get(i) + "\n";
            }
            titleMyGossip = str.trim();
        } else {
            titleMyGossip = "";
        }
    }

    private ArrayList<String> parseTags(Context context, Gossip gossipItem) {
        ArrayList<String> tagsList = new ArrayList<>();
        if (gossipItem != null) {
            JSONArray toParse = gossipItem.getLinkedUsers();
            if (toParse != null && toParse.length() > 0) {
                for (int i = 0; i < toParse.length(); i++) {
                    try {
                        JSONObject linkedUser = toParse.getJSONObject(i);
                        // A null context yields no tags. Entries that are not objects or lack
                        // "username" throw and are skipped.
                        if (linkedUser != null && linkedUser.getString("username") != null && context != null) {
                            tagsList.add(context.getString(R.string.FormatTag, linkedUser.getString("username")));
                        }
                    } catch (JSONException jEx) {
                        jEx.printStackTrace();
                    }
                }
            }
        }
        return tagsList;
    }

    public Gossip getGossip() {
        return gossip;
    }

    public GradientDrawable getGradientDrawable() {
        return gradientDrawable;
    }

    public String getTitleMyGossip() {
        return titleMyGossip;
    }

    /**
     * Requires a non-null gossip, although the constructor accepts null.
     */
    public boolean isFeatured() {
        return gossip.getFeatured();
    }

    public String getFeaturedName() {
        return gossip.getFeaturedLinkedUserName();
    }
}
