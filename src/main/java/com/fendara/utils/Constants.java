/*
 * Shared constants: the Facebook login permissions and the two gossip kinds.
 */
package com.fendara.utils;

public class Constants {

    public static final String[] FACEBOOK_PERMISSION = {"public_profile", "user_friends"};

    public enum GOSSIP_TYPE {
        PROOF, RUMOR
    }
}
