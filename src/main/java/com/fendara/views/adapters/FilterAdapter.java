/*
 * Feeds a list view from a list that typed text can narrow. The filter scans the full list on its
 * worker thread and keeps each item whose filterThisListItem accepts the text. Then, on the UI
 * thread, it installs that result as the shown list and tells the view to redraw. Count, item and
 * id all read the shown list, so positions follow the latest filter.
 */
package com.fendara.views.adapters;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.fendara.models.ListFilter;

import java.util.ArrayList;

/**
 * List adapter over ListFilter items; its filter keeps the items whose filterThisListItem accepts
 * the typed text.
 */
public abstract class FilterAdapter<T extends ListFilter> extends BaseAdapter {

    /**
     * Each filter scans this full list, so it starts over rather than narrowing the previous
     * result.
     */
    private final ArrayList<T> allItems;
    private ArrayList<T> items;
    private Filter filter;

    public FilterAdapter(Activity context, int resId, ArrayList<T> items) {
        this.allItems = items;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so an item's id changes when a filter is applied.
        return position;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<T> result = new ArrayList<T>();
                    for (T item : allItems) {
                        if (item.filterThisListItem(constraint.toString())) {
                            result.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (ArrayList<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
