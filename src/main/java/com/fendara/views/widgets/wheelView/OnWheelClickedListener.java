package com.fendara.views.widgets.wheelView;

/**
 * Wheel clicked listener interface.
 * <p>The onItemClicked() method is called whenever a wheel item is clicked
 */
public interface OnWheelClickedListener {
	
	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel the wheel view whose state has changed
	 * @param itemIndex the index of clicked item
	 * @param isCurrentItem whether the clicked item is the current item
	 */
    public void onItemClicked(WheelView wheel, int itemIndex, boolean isCurrentItem);
}
