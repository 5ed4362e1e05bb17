/*
 * List adapter whose rows each carry a char header id and can build a header view per position.
 */
package com.fendara.views.widgets.fastScrollListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	
	public char getHeaderId(int position);
	
	public View getHeaderView(int position, View convertView, ViewGroup parent);

}
