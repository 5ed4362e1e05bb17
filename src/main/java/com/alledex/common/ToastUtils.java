/*
 * Shows short toasts, either straight from the calling thread or posted to an activity's UI
 * thread, from a literal text or from a string resource id.
 */
package com.alledex.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils 
{
	public static void showToastNotImplemented(Context context)
	{
		Toast.makeText(context, "Not implemented!", Toast.LENGTH_SHORT).show();
	}
	
	public static void showParseErrorToastMessage(Context context, String mesasge)
	{
		Toast.makeText(context, mesasge, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastMessageOnUiThread(final Activity activity, final String mesasge)
	{
		// Posting through runOnUiThread lets background threads call this; when already on the UI
		// thread the runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				Toast.makeText(activity, mesasge, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
public static void showToastMessageOnUiThread(final Activity activity, final int id)
{
	activity.runOnUiThread(new Runnable() {
		
		@Override
		public void run() 
		{
			// The resource id is resolved inside the runnable, at the moment the toast is shown.
			Toast.makeText(activity, activity.getResources().getString(id), Toast.LENGTH_SHORT).show();
		}
	});
}
}
