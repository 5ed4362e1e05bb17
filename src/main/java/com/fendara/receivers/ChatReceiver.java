package com.fendara.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fendara.utils.SPUtils;

public class ChatReceiver extends BroadcastReceiver {

    private static final String TAG = ChatReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Receive broadcast");
        if (intent.getExtras() != null) {
            // Defaults to -1 when the extra is absent, and that value is still stored and
            // forwarded.
            int messagesNo = intent.getExtras().getInt("MESSAGES_NO", -1);

            Log.i(TAG, "receive broadcast extra " + messagesNo);

            // Saved before broadcasting, so the count persists even if no UI receiver is
            // registered.
            SPUtils.setChatMessagesNo(context, messagesNo);

            // Send action to MainFragment for UI change.
            Intent mcIntent = new Intent();
            // The action must match the filter that MainFragment registers with
            // LocalBroadcastManager.
            mcIntent.setAction("com.appligossip.intent.MESSAGES");
            mcIntent.setComponent(new ComponentName("com.appligossip", "com.fendara.fragments_v3.MainFragment$MessageReceiver"));
            mcIntent.putExtra("MESSAGES_NO", messagesNo);
            LocalBroadcastManager.getInstance(context).sendBroadcast(mcIntent);
        }
    }
}
