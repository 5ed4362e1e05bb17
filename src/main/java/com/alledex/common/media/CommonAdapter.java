package com.alledex.common.media;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/*
 * Common adapter for the content from the media list navigator
 */
public class CommonAdapter extends ArrayAdapter<MediaPhoto> 
{
    protected int layoutResourceId;
    protected Context context;
    protected ArrayList<MediaPhoto> data = null;
    protected boolean isGridSelectable = false;
    protected Activity parentActivity;
    
    //this adapter will be used in a list which can have grid selection or this can be turned off
    public CommonAdapter(Context context, int layoutResourceId, ArrayList<MediaPhoto> data) 
    {
    	super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
    
    /**
     * Applies the flag to every item. Turning it off also clears each item's selection, and
     * turning it on keeps existing selections.
     */
    public void setIsGridSelectable(boolean isGridSelectable)
    {
    	this.isGridSelectable = isGridSelectable;
    	for(MediaPhoto target : data)
    	{
    		target.setGridSelectable(isGridSelectable);
    		if(!isGridSelectable)
    			target.setSelected(false);
    	}
    }
    
    /**
     * Used as the context when a tapped row opens the cropper. Must be set before rows are bound.
     */
    public void setParentActivity(Activity activity)
    {
    	parentActivity = activity;
    }

}
