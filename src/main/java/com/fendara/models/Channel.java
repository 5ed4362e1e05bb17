package com.fendara.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("Channel")
public class Channel extends ParseObject {

    public String getName() {
        return getString("name");
    }

    /**
     * Reads the "cover" column; null when no file is set.
     */
    public ParseFile getImageFile() {
        return getParseFile("cover");
    }
}
