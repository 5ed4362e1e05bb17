/*
 * Collects unrelated static helpers used across the app: an MD5 hex digest, a relative "time ago"
 * label built from string resources, debug text for a Bundle, conversion of a JSONArray to
 * strings, a package presence check, soft navigation key detection, and factories for progress and
 * error dialogs. The helpers share no state, and only getTimeAgo uses the millisecond constants.
 */
package com.fendara.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONArray;

public class StringUtils {

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters; if MD5 is unavailable, the catch leaves the result as an empty string.
	 */
	public static final String md5(final String s) {
		String ret = "";
		try {
			
		
		    // Create MD5 Hash
		    MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		    digest.update(s.getBytes());
		    byte messageDigest[] = digest.digest();
		    
		    // Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++) 
		    {
		        // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255 and
		        // prints ff, and the loop pads one-digit values so 0x0A gives 0a instead of a.
		        String h = Integer.toHexString(0xFF & messageDigest[i]);
		        while (h.length() < 2)
		            h = "0" + h;
		        hexString.append(h);
		    }
		    
		    ret = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		return ret;
	}
	
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	private static final int WEEK_MILIS = 7 * DAY_MILLIS;
	/**
	 * A month here is four weeks, 28 days; the L keeps the product in long arithmetic because
	 * 2,419,200,000 ms exceeds Integer.MAX_VALUE of 2,147,483,647.
	 */
	private static final long MONTH_MILIS = 7L*4 * DAY_MILLIS;
	
	
	/**
	 * Returns the zero-based position of value in the set's iteration order, or -1 if it is
	 * absent; for a HashSet that order is not insertion order.
	 */
	public static int getIndex(Set<String> set, String value) {
	    int result = 0;
	    for (String entry:set) {
	        if (entry.equals(value)) return result;
	        result++;
	    }
	    return -1;
	}
	
	public static String toString( Bundle bundle ) {
		return toString(bundle, ", ", "");
	}
		
		/**
		 * Numbers each key from 0 in keySet order, putting firstSeparator before the first entry
		 * and separator before the rest; with the defaults, keys a=1 and b=2 give [0: a : 1, 1: b
		 * : 2].
		 */
		public static String toString( Bundle bundle, String separator, String firstSeparator) {
		    if (bundle == null) {
		        return "null";
		    }
		    StringBuilder sb = new StringBuilder();
		    sb.append('[');
		    int i = 0;
		    for (String key : bundle.keySet()) {
		        sb.append(i==0 ? firstSeparator:separator)
		          .append(i++)
		          .append(": ");
		        sb.append(key)
		          .append(" : ")
		          .append(bundle.get(key));
		    }
		    sb.append(']');
		    return sb.toString();
		}

		/**
		 * Shows the dialog first, then styles it with a transparent background, the progress
		 * layout and a barely dimmed backdrop; if showing fails with BadTokenException, the dialog
		 * is still styled and returned unshown.
		 */
		public static ProgressDialog createProgressDialog(Context mContext) {
	        ProgressDialog dialog = new ProgressDialog(mContext);
	        dialog.setCancelable(false);
	        try{
	            dialog.show();
	        } catch(WindowManager.BadTokenException _ex){
	            //activity is not visible; don't open the dialog
	        }
	        dialog.setCancelable(false);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        dialog.setContentView(R.layout.progress_material_dialog);
	        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
	        wlp.dimAmount = 0.03f;
	        dialog.getWindow().setAttributes(wlp);
	        return dialog;
	    }
	
	/**
	 * Returns null for times in the future or not positive; otherwise it picks one label by
	 * elapsed time, e.g. 90 seconds gives timeline_min, 5 hours gives timeline_hs with 5, 30 hours
	 * gives yesterday and 3 days gives timeline_ds with 3.
	 */
	public static String getTimeAgo(long time, Context mContext) {
		if (time < 1000000000000L) {
	        // if timestamp given in seconds, convert to millis
	        time *= 1000;
	    }
		
	    long now = System.currentTimeMillis();
	    if (time > now  || time <= 0) {
	    	return null;
	    }

	    // custom formatted time
	    String res="";
	    final long diff = now - time;
	    if (diff < MINUTE_MILLIS) {
	        res = mContext.getResources().getString(R.string.timeline_now);
	    } else if (diff < 2 * MINUTE_MILLIS) {
	    	res = mContext.getResources().getString(R.string.timeline_min);
	    } else if (diff < HOUR_MILLIS) {
	        res = mContext.getResources().getString(R.string.timeline_mins, diff / MINUTE_MILLIS);
	    } else if (diff < 2 * HOUR_MILLIS) {
	        res = mContext.getResources().getString(R.string.timeline_h);
	    } else if (diff < 24 * HOUR_MILLIS) {
	        res = mContext.getResources().getString(R.string.timeline_hs, diff / HOUR_MILLIS);
	    } else if (diff < 48 * HOUR_MILLIS) {
	        res = mContext.getResources().getString(R.string.yesterday);
	    } else if (diff < WEEK_MILIS) {
	        res = mContext.getResources().getString(R.string.timeline_ds, diff / DAY_MILLIS);
	    } else if (diff < MONTH_MILIS){
	    	// 10 days gives timeline_w with 1 and 21 days gives timeline_ws with 3.
	    	long weeks = diff / WEEK_MILIS;
	    	if(weeks < 2)
	    		res = mContext.getResources().getString(R.string.timeline_w, diff / WEEK_MILIS);
	    	else
	    		res = mContext.getResources().getString(R.string.timeline_ws, diff / WEEK_MILIS);
	    } else {
	    	// Months are 28-day units: 35 days gives timeline_m with 1, and 60 days gives
	    	// timeline_ms with 2.
	    	if(diff/MONTH_MILIS < 2)
	    		res = mContext.getResources().getString(R.string.timeline_m, diff / MONTH_MILIS);
	    	else
	    		res = mContext.getResources().getString(R.string.timeline_ms, diff / MONTH_MILIS);
	    }
	    return res;
	}
	
	/**
	 * Reports whether the package is installed by asking PackageManager for its info; only
	 * NameNotFoundException counts as absent.
	 */
	public static boolean existsPackage(Context ctx, String targetPackage){
	    PackageManager pm=ctx.getPackageManager();
	    try {
	        pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}

	public static void showErrorDialog(Context ctx, String message){
		new MaterialDialog.Builder(ctx)
				.content(message)
				.positiveText(R.string.OK)
				.autoDismiss(true)
				.show();
	}

	/**
	 * Builds, but does not show, a non-cancelable dialog with the progress layout as its custom
	 * view; the caller shows it.
	 */
	public static MaterialDialog getDialog(Context ctx){
		MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);
		builder.autoDismiss(true);
		builder.customView(R.layout.progress_material_view, false);
		builder.cancelable(false);
		return builder.build();
	}

	/**
	 * Returns null for a null array; each element is read with optString, so non-string values are
	 * converted to text.
	 */
	public static String []toStringArray(JSONArray array){
		if(array==null)
			return null;

		String []arr=new String[array.length()];
		for(int i=0; i<arr.length; i++){
			arr[i]=array.optString(i);
		}
		return arr;
	}
	/**
	 * Check if the device has soft navigation keys
	 * 
	 * @return true if soft navigation keys are present
	 */
	public static boolean hasSoftKeys(Activity c, WindowManager windowManager){
		boolean hasSoftwareKeys = false;

		// From API 17 the real display size includes the navigation bar while getMetrics excludes
		// it, so any gap means soft keys, e.g. a real height of 1920 against 1794.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display d = c.getWindowManager().getDefaultDisplay();

			DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			d.getRealMetrics(realDisplayMetrics);

			int realHeight = realDisplayMetrics.heightPixels;
			int realWidth = realDisplayMetrics.widthPixels;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			d.getMetrics(displayMetrics);

			int displayHeight = displayMetrics.heightPixels;
			int displayWidth = displayMetrics.widthPixels;

			hasSoftwareKeys = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
		} else {
			// Older versions cannot report the real size, so soft keys are assumed when there is
			// neither a hardware menu key nor a back key.
			boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

			hasSoftwareKeys = !hasMenuKey && !hasBackKey;
		}

		return hasSoftwareKeys;
	} 
}
