package com.fendara.views.widgets.wheelView.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Represents an adapter that can be used with the wheel widget, similar
 * in some ways to the AdapterView.
 *
 */
public interface WheelViewAdapter {
    /**
     * Returns view representing the empty item.
     * If null is returned, the default empty item will be automatically generated.
     * @param convertView the old empty view; it may be null
     * @param parent the parent view that will be eventually used to hold the item view
     * @return the view representing the empty view or null if the empty view hasn't been override
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Returns view corresponding to the data at the specified position
     * @param index the item number
     * @param convertView the old view to reuse if possible; it may be null
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Returns the total number of items in this adapter.
     * @return the total items
     */
    int getItemsCount();

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     * @param observer the object to unregister
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
