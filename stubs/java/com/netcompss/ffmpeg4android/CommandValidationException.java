/*
 * Stand-in for the ffmpeg4android library's exception: the ffmpeg command did not succeed.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

    public CommandValidationException(String message) {
        super(message);
    }
}
