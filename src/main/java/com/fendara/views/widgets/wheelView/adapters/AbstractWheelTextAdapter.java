package com.fendara.views.widgets.wheelView.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose rows are inflated from a layout, with the item's text put in one of its
 * TextViews.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private final DataSetObservable observable = new DataSetObservable();
    private final LayoutInflater inflater;
    private final int itemResource;
    private int itemTextResource;

    /**
     * @param itemResource     the row layout
     * @param itemTextResource the id of the row's TextView, or 0 when the row is that TextView
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = getEmptyItem(convertView, parent);
        getTextView(view).setText(getItemText(index));
        return view;
    }

    /**
     * A row with no text, used above the first and below the last item.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(itemResource, parent, false);
        getTextView(view).setText("");
        return view;
    }

    private TextView getTextView(View view) {
        return (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
