package com.fendara.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ParseClassName("Gossip")
public class Gossip extends ParseObject {

    private static final String TAG = Gossip.class.getCanonicalName();

    /**
     * Held locally only and never saved to Parse; null until setComments is called.
     */
    ArrayList<Comment> mComents;

    public Gossip() {

    }

    public String getColor() {
        return getString("color");
    }

    public void setColor(String color) {
        put("color", color);
    }

    public String getImageUrl() {
        return getString("imageURL");
    }

    public void setImageUrl(String imageURL) {
        put("imageURL", imageURL);
    }

    public String getImageFullUrl() {
        return getString("imageFullURL");
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    public String getVideoUrl() {
        return getString("videoURL");
    }

    public void setVideoUrl(String videoURL) {
        put("videoURL", videoURL);
    }

    public String getVideoFullUrl() {
        return getString("videoFullURL");
    }

    public String getText() {
        return getString("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public int getWatchCount() {
        return getInt("watchCount");
    }

    public JSONArray getLinkedUsers() {
        return getJSONArray("linkedUsers");
    }

    /**
     * Each map becomes one array element; getLinkedUsers returns the same array.
     */
    public void setLinkedUsers(List<JSONObject> linkedUsers) {
        JSONArray linkedJsonUsers = new JSONArray(linkedUsers);

        put("linkedUsers", linkedJsonUsers);
    }

    public Object getCreatedBy() {
        return get("createdBy");
    }

    public void setCreatedBy(ParseUser user) {
        put("createdBy", user);
    }

    public JSONArray getReportedBy() {
        return getJSONArray("reportedBy");
    }

    public void setReportedBy(ParseUser user) {
        // Appends to the "reportedBy" array, so each call adds one more user.
        add("reportedBy", user);
    }

    public List<ParseUser> getWatched() {
        return getList("watched");
    }

    /**
     * Falls back to false if the read throws.
     */
    public Boolean getFeatured() {
        Boolean isFeatured = Boolean.FALSE;
        try {
            isFeatured = getBoolean("featured");
        } catch (Exception ex) {

        }

        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        put("featured", featured);
    }


    /**
     * The empty string applies only when the read throws; a missing column still yields null.
     */
    public String getFeaturedLinkedUserName() {
        String featuredName = "";
        try {
            featuredName = getString("featuredLinkedUserName");
        } catch (Exception ex) {

        }

        return featuredName;
    }

    public void setFeaturedLinkedUserName(String featuredLinkedUserName) {
        put("featuredLinkedUserName", featuredLinkedUserName);
    }

    public void setFeaturedImage(ParseFile parseFile) {
        put("featuredImage", parseFile);
    }

    /**
     * Returns null when no featured image is set, because the null file's getUrl throws and is
     * caught.
     */
    public String getFeaturedImageAsUrl() {
        String url = null;
        try {
            url = getParseFile("featuredImage").getUrl();
        } catch (Exception ex) {

        }

        return url;
    }

    /**
     * Null when unset, unlike getLikesNo, which reads with getInt and yields 0.
     */
    public Number getCommentsNo() {
        return getNumber("commentsCount");
    }

    public Number getLikesNo() {
        return getInt("likesCount");
    }

    public void setLikesNo(int likes) {
        put("likesCount", likes);
    }

    public void setComments(ArrayList<Comment> coments) {
        mComents = coments;
    }

    public ArrayList<Comment> getCommentsList() {
        return mComents;
    }

    public Object getChannel() {
        return get("channel");
    }

    public String getLink() {
        return getString("link");
    }
}
