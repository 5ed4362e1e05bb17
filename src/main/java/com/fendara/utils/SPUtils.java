/*
 * Keeps two small records on the device: notification request times in the default shared
 * preferences, and a chat message counter in the private preferences file named by PREFS_NAME. A
 * request time is first stored as the last request time, and it becomes the notification date only
 * when saveNotificationDate copies it over. Incrementing or resetting the counter also sends an
 * explicit broadcast with the new count to ChatReceiver in a companion package, but only when that
 * package is installed.
 */
package com.fendara.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alledex.common.Log;

import java.util.Calendar;
import java.util.Date;

public class SPUtils {
	/**
	 * Name of the private preferences file that holds only the chat message counter; the
	 * notification keys live in the default preferences instead.
	 */
	public static final String PREFS_NAME = "Gossip_Preferences";

	private static final String TAG = "SharedPreferencesUtils";

	public static final String KEY_NOTIF_DATE = "notifications_time_request";
	public static final String KEY_NOTIF_LAST_DATE = "notifications_last_time_request";

	/**
	 * Records the current time in milliseconds as the pending last request time.
	 */
	public static void saveNotificationRequestTime(Context ctx){
		Date today = Calendar.getInstance().getTime();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(KEY_NOTIF_LAST_DATE, today.getTime()).apply();
	}

	/**
	 * Promotes the pending value to the notification date; if saveNotificationRequestTime never
	 * ran, 0 is stored.
	 */
	public static void saveNotificationDate(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong(KEY_NOTIF_DATE, getLastNotificationDate(ctx)).apply();
	}

	public static long getNotificationDate(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(KEY_NOTIF_DATE, 0);
	}

	private static long getLastNotificationDate(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(KEY_NOTIF_LAST_DATE, 0);
	}

	public static final String KEY_MESSAGES_NO = "chat_messages_number";

	public static void incChatMessagesNo(Context ctx) {
		SharedPreferences chatSP = ctx.getApplicationContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// apply updates the in-memory preferences at once, so the getChatMessagesNo call in the
		// broadcast below already sees the new value, e.g. 4 becomes 5 and 5 is sent.
		chatSP.edit().putInt(KEY_MESSAGES_NO, getChatMessagesNo(ctx) + 1).apply();
		Log.i(TAG, "increment messages no");

		if(StringUtils.existsPackage(ctx, "com.appligossip")){
			Intent mcIntent = new Intent();
			mcIntent.setAction("com.chatapp.intent.MESSAGES");
			mcIntent.setComponent(new ComponentName("com.appligossip", "com.fendara.receivers.ChatReceiver"));
			// Lets the broadcast reach the receiver even if its package is in the stopped state.
			mcIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			mcIntent.putExtra("MESSAGES_NO", getChatMessagesNo(ctx));

			ctx.sendBroadcast(mcIntent);
		}
	}

	/**
	 * Unlike the increment and reset methods, this sends no broadcast.
	 */
	public static void setChatMessagesNo(Context ctx, int msgNo) {
		SharedPreferences chatSP = ctx.getApplicationContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		chatSP.edit().putInt(KEY_MESSAGES_NO, msgNo).apply();
		Log.i(TAG, "set messages no");
	}

	public static void resetChatMessagesNo(Context ctx) {
		SharedPreferences chatSP = ctx.getApplicationContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// Removing the key makes later reads fall back to 0, so the broadcast below sends 0.
		chatSP.edit().remove(KEY_MESSAGES_NO).apply();
		Log.i(TAG, "remove messages no");

		if(StringUtils.existsPackage(ctx, "com.appligossip")){
			Intent mcIntent = new Intent();
			mcIntent.setAction("com.chatapp.intent.MESSAGES");
			mcIntent.setComponent(new ComponentName("com.appligossip", "com.fendara.receivers.ChatReceiver"));
			mcIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			mcIntent.putExtra("MESSAGES_NO", getChatMessagesNo(ctx));

			ctx.sendBroadcast(mcIntent);
		}
	}

	public static int getChatMessagesNo(Context ctx) {
		SharedPreferences chatSP = ctx.getApplicationContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		int messagesNo = chatSP.getInt(KEY_MESSAGES_NO, 0);
		Log.i(TAG, "get messages no: " + messagesNo);

		return messagesNo;
	}

}
