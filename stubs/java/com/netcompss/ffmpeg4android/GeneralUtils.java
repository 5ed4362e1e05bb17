/*
 * Stand-in for the ffmpeg4android library's file helper.
 */
package com.netcompss.ffmpeg4android;

import java.io.File;

public class GeneralUtils {

    public static boolean checkIfFileExistAndNotEmpty(String path) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}
