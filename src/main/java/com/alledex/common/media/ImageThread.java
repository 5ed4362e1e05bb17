/*
 * Runnable that loads a mini thumbnail for the holder's image id away from the UI thread, then
 * posts the bitmap to the holder's picture view on the UI thread.
 */
package com.alledex.common.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class ImageThread implements Runnable
{
	private MediaPhotosAdapter.ViewHolder holder;
	private Context context;
	
	public ImageThread(Context context, MediaPhotosAdapter.ViewHolder holder)
	{
		this.holder = holder;
		this.context = context;
	}
	
	@Override
	public void run() 
	{
		// holder.id is read when the task runs, not when it is created; the context must be an
		// Activity for the cast below to succeed.
		final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), holder.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				holder.picture.setImageBitmap(bitmap);
			}
		});
	}
}
