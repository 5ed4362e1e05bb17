/*
 * Holds the title, text, date, bubble icon and gossip image views of a notification cell, each
 * found once by id in the constructor.
 */
package com.fendara.views.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;

public class NotificationViewHolder {

	public TextView tvNotifTitle;
	public TextView tvNotifText;
	public TextView tvNotifDate;
	public SimpleDraweeView imgGossip;
	public ImageView imgBubble;
	
	/**
	 * A view whose ids resolve to other view types throws ClassCastException here.
	 */
	public NotificationViewHolder (View view) {
		tvNotifTitle = (TextView) view.findViewById(R.id.tv_notif_title);
		tvNotifText = (TextView) view.findViewById(R.id.tv_notif_text);
		tvNotifDate =  (TextView) view.findViewById(R.id.tv_notif_date);
		imgBubble = (ImageView) view.findViewById(R.id.img_notif_buble);
		imgGossip = (SimpleDraweeView) view.findViewById(R.id.img_gossip_image);
	}
}
