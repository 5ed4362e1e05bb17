/*
 * Fixed folder and file names used for screenshot and scaled JPEG images.
 */
package com.alledex.common;

public class GlobalConstants 
{
	public static final String SD_CARD_FOLDER = "/gossip/";
	public static final String SCREENSHOT_NAME = "screenshot.jpg";
	public static final String SCALED_NAME = "scaled.jpg";
}
