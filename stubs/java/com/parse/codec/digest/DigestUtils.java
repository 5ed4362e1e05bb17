/*
 * Stand-in for the digest utilities that old Parse jars carried under com.parse.codec: hands on
 * to commons-codec.
 */
package com.parse.codec.digest;

public class DigestUtils {

    public static byte[] md5(String data) {
        return org.apache.commons.codec.digest.DigestUtils.md5(data);
    }
}
