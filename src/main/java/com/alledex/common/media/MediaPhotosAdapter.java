/*
 * Fills a grid of media photos, one row view per MediaPhoto, recycling rows through a ViewHolder
 * kept as the view tag. Each getView binds the item to the holder, copies the adapter's
 * grid-selectable flag onto the item, refreshes the select icon and overlay, and queues thumbnail
 * loading on the navigator activity's shared executor. A tap toggles selection when the grid is
 * selectable and otherwise opens the photo cropper with the item's path.
 */
package com.alledex.common.media;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alledex.common.ApplicationContext;
import com.alledex.photolibrary.EventsManager;
import com.fendara.R;
import com.photolibrary.activities.LibraryNavigatorActivity;

import java.util.ArrayList;

public class MediaPhotosAdapter extends CommonAdapter {
	

	private static final String TAG = MediaPhotosAdapter.class.getCanonicalName();
	
	public MediaPhotosAdapter(Context context, int layoutResourceId, ArrayList<MediaPhoto> data) 
	{
		super(context, layoutResourceId, data);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View row = convertView;
        ViewHolder holder = null;
       
        if(row == null)
        {
            // The adapter's context must be an Activity for this cast to hold.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            
            holder = new ViewHolder();
            holder.row = (RelativeLayout)row;
            holder.findViews();
            holder.setParentActivity(parentActivity);
            
            
            // Storing the holder as the tag lets recycled rows skip inflation and view lookups.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        final MediaPhoto item = data.get(position);
        // Overwrites the item's own flag so every bound row follows the adapter-wide setting.
        item.setGridSelectable(this.isGridSelectable);
        holder.item = item;
        holder.resetContainer();
        holder.updateIsSelected();
        holder.updateIsGridSelectable();
        // method to find the thumbnail as an async task
        holder.loadImage(this.context, item.getThumbnailId());
        // The listener belongs to the holder and reads its current item field, so a recycled row
        // acts on whichever item was bound to it last.
        holder.row.setOnClickListener(holder.onClickListener);
        return row;
    }
  
    static class ViewHolder
    {
        MediaPhoto item;
        /**
         * Image id that the queued thumbnail task reads when it runs.
         */
        long id;
        Activity parentActivity;
        ImageView picture;
        ImageView pictureTransparent;
        RelativeLayout row;
        RelativeLayout selectContainer;
        
        void setParentActivity(Activity activity)
        {
        	parentActivity = activity;
        }
        
        void loadImage(Context context, long id)
        {
        	this.id = id;
        	// Shows black with no bitmap until the background task posts the new thumbnail; this
        	// replaces the white that resetContainer set just before.
        	picture.setBackgroundColor(context.getResources().getColor(R.color.black));
        	picture.setImageDrawable(null);
        	LibraryNavigatorActivity.executor.execute(new ImageThread(context, this));
        }
        
        void findViews()
        {
        	picture = (ImageView)row.findViewById(R.id.picture);
        	pictureTransparent = (ImageView)row.findViewById(R.id.picture_transparent);
        	selectContainer = (RelativeLayout)row.findViewById(R.id.container_icon_select);
        }
        
        void resetContainer()
        {
        	picture.setBackgroundColor(ApplicationContext.getContext().getResources().getColor(R.color.white));
        }
        
        /**
         * The translucent overlay shows only on items that are selectable and not selected;
         * selected or unselectable items show the plain picture.
         */
        void updateIsGridSelectable()
        {
        	if(this.item.isGridSelectable())
        	{
        		if(this.item.isSelected())
        		{
        			this.pictureTransparent.setVisibility(View.GONE);
        		}
        		else
        			this.pictureTransparent.setVisibility(View.VISIBLE);
        	}
        	else
        		this.pictureTransparent.setVisibility(View.GONE);
        }
        
        void updateIsSelected()
        {
        	if(this.item.isSelected())
        	{
        		this.selectContainer.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		this.selectContainer.setVisibility(View.GONE);
        	}
        }
        
        View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				if(item.isGridSelectable())
				{
					// Flips the selection and sets the two views directly, giving the same
					// visibility that updateIsSelected and updateIsGridSelectable would.
					item.setSelected(item.isSelected() ? false : true);
			        if(item.isSelected())
			        {
			        	selectContainer.setVisibility(View.VISIBLE);
			        	pictureTransparent.setVisibility(View.GONE);
			        }
			        else
			        {
			        	selectContainer.setVisibility(View.GONE);
			        	pictureTransparent.setVisibility(View.VISIBLE);
			        }
				}
				else
				{
					// With selection off, a tap hands the picture path to the cropper.
					EventsManager.startPhotoCropper(parentActivity, item.getPictureURL(), true);
				}
			}
		};
    }
    
}
