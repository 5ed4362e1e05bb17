/*
 * Callbacks for single taps, finished image loading and a hasSleep query.
 */
package com.davemorrissey.labs.subscaleview;

public interface SubscaleImageViewCallback 
{
	public void callbackSingleTapGesture(boolean isCrop);
	public void imageHasLoaded();
	public boolean hasSleep();
}
