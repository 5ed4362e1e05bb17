/*
 * Static helpers shared across the app: resource string lookup, exception logging, a non-empty
 * string check, opening a link in a browser, building a store share link and recording the screen
 * size. calculateDimens writes the pixel and dp dimensions into GlobalSharedData, so those static
 * fields hold zero until it has run. Resource lookups go through the application-wide context
 * rather than a caller's.
 */
package com.alledex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Utils 
{
	private static final String TAG = Utils.class.getCanonicalName();
	
	public static String getStringFromResources(int id)
	{
		return ApplicationContext.getContext().getResources().getString(id);
	}
	
	public static void forceANR()
	{
		try
		{
			// Any exception, including an interrupt, is swallowed, so the sleep can end early
			// without notice.
			Thread.sleep(10000);  // forces ANR if called from UI Thread
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public static void logException(Exception ex)
	{
		if(ex != null)
		{
			// The stack trace is printed into a byte buffer so it can be logged as a single error
			// entry; the message is then logged again on its own when present.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			ps.flush();
			Log.e(TAG, baos.toString());
			if((ex.getMessage() != null))
				Log.e(TAG, ex.getMessage());
		}

	}
	
	public static boolean isValidString(String string)
	{
		return string != null && string.length() > 0;
	}
	
	public static void openBrowser(Activity activity, String link)
	{
    	Intent browserIntent;
    	browserIntent = new Intent(Intent.ACTION_VIEW);
		if(! link.contains("http://") && ! link.contains("https://"))
			browserIntent.setData(Uri.parse("http://" + link));
		else browserIntent.setData(Uri.parse(link));
		activity.startActivity(browserIntent);

	}
	

 public static String createShareLink(String packageName)
 {
	 // Returns an HTML anchor pointing at the store page for the given package.
	 return "<a href=\"https://play.google.com/store/apps/details?id=" + packageName + "&hl=en\">link</a>";
 }
	
 @SuppressWarnings("deprecation")
public static void calculateDimens(Activity activity) 
	{
		int screenWidth, screenHeight;
		
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		// Pixel sizes come from the default display, while the dp sizes below are derived from the
		// resources' display metrics.
		screenWidth = display.getWidth();  
        screenHeight = display.getHeight();  
        
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp; for example 1080 px at density 3 is 360 dp,
        // truncated to an int when stored.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        
        GlobalSharedData.screenWidth = screenWidth;
        GlobalSharedData.screenHeight = screenHeight;
        GlobalSharedData.screenWidthDp = (int) dpWidth;
        GlobalSharedData.screenHeightDp = (int) dpHeight;
        
        Log.d(TAG, "Pixels, screenWidth = " + screenWidth + ", height = " + screenHeight);
        Log.d(TAG, "Dp, screenWidth = " + dpWidth + ", height = " + dpHeight);

       

	}
}
