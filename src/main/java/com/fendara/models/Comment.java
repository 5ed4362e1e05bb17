package com.fendara.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 * Maps the Parse "Comment" class; accessors read and write its columns by name.
 */
@ParseClassName("Comment")
public class Comment extends ParseObject {

    public String getId() {
        return getObjectId();
    }

    public String getText() {
        return getString("text");
    }

    public void setText(String txt) {
        put("text", txt);
    }

    public void setDate(Date date) {
        put("createdAt", date);
    }

    /**
     * Untyped; callers cast the stored pointer themselves.
     */
    public Object getCreatedBy() {
        return get("createdBy");
    }

    public Object getLinkedGossip() {
        return get("linkedGossip");
    }
}
