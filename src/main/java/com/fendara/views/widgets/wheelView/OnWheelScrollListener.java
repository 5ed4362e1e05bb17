package com.fendara.views.widgets.wheelView;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called whenever user touches the 
 * wheel view or performs scroll
 * <li> User starts scrolling
 * <li> User performs scroll using mouse move or arrow keys
 *
 * <p>The onScrollingFinished() method is called whenever user immediately
 * stops the wheel view or scrolling wheel is finished
 * <li> User stops mouse scrolling
 * <li> User stops scrolling by touching the wheel view
 * <li> Wheel is scrolled to a new item
 */
public interface OnWheelScrollListener {
	
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed
	 */
	void onScrollingFinished(WheelView wheel);
}
