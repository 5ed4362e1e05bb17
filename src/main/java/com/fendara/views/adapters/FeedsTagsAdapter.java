package com.fendara.views.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendara.R;

import java.util.ArrayList;

/**
 * List adapter showing one tag string per row.
 */
public class FeedsTagsAdapter extends BaseAdapter
{
	private Activity context;
	private LayoutInflater inflater;
	private ArrayList<String> listTags = new ArrayList<>();
	
	public FeedsTagsAdapter(Activity context, ArrayList<String> listTags)
	{
		this.context = context;
		this.listTags = listTags;
		inflater = context.getLayoutInflater();
	}
	
	// RETURN NUMBER OF TAGS
	@Override
	public int getCount() {
		// A null list counts as empty.
		return ((listTags != null && listTags.size() > 0) ? listTags.size() : 0);
	}
	
	// RETURN THE TAG AT A GIVEN POSITION
	@Override
	public String getItem(int i)
	{
		// Returns null when the list is null or empty.
		return ((listTags != null && listTags.size() > 0) ? listTags.get(i) : null);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		/* CREATE VIEW HOLDER IF NULL (HELP KEEP REFERENCE TO MY VIEWS) */
		if (convertView == null)
		{
			/* SET LAYOUT */
			convertView = inflater.inflate(R.layout.listview_feeds_tags_row_view, null, true);
			
			/* SET VIEW HOLDER AND KEEP REFS */
			holder = new ViewHolder();
			holder.txtTag = (TextView) convertView.findViewById(R.id.listview_feeds_tags_row_txt);
			
			/* TAG VIEW HOLDER */
			convertView.setTag(holder);
		}
		/* IF VIEW HOLDER EXISTS ALREADY, DO NOTHING (CONVERT VIEW ALREADY CONTAINS THE REF TO MY VIEWS) */
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		/* FETCH TAG TO BIND */
		String item = listTags.get(position);
		
		/* BIND VIEWS */
		holder.txtTag.setText(item);
		
		return convertView;
	}
	
	private static class ViewHolder
	{
		public TextView txtTag;
	}
}
