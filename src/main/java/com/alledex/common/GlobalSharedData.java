/*
 * Screen size in pixels and dp, filled in by Utils.calculateDimens.
 */
package com.alledex.common;

public class GlobalSharedData 
{
	public static int screenWidth, screenHeight;
	public static int screenWidthDp, screenHeightDp;
}
