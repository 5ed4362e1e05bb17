/*
 * Stand-in for the Hex codec that old Parse jars carried under com.parse.codec: hands on to
 * commons-codec.
 */
package com.parse.codec.binary;

public class Hex {

    public static String encodeHexString(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }
}
