package com.fendara.models;

/**
 * Answer of the location check: whether the app may be used here, and why not.
 */
public class LocationAuthorised {

    private boolean authorised;
    private String message;

    public boolean isAuthorised() {
        return authorised;
    }

    public String getMessage() {
        return message;
    }
}
