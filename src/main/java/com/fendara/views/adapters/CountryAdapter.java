/*
 * Feeds a wheel picker with countries. The base text adapter inflates each row and sets the
 * country name from getItemText, then getItem adds the country's flag, found by name among the
 * drawable resources.
 */
package com.fendara.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendara.R;
import com.fendara.models.Country;
import com.fendara.views.widgets.wheelView.adapters.AbstractWheelTextAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class CountryAdapter extends AbstractWheelTextAdapter {

    private ArrayList<Country> countries;

    public CountryAdapter(Context context, ArrayList<Country> countries) {
        super(context, R.layout.row_country_layout, 0);
        // Row text goes to the country_name view inside the row layout.
        setItemTextResource(R.id.country_name);
        this.countries = countries;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        Country country = countries.get(index);
        // Flag drawables are named from the lowercased country code, so "FR" maps to flag_fr;
        // lowercasing with the English locale gives the same name whatever the device language.
        String drawableName = "flag_"+ country.getCode().toLowerCase(Locale.ENGLISH);
        ImageView img = (ImageView) view.findViewById(R.id.flag);
        int resId = getResId(drawableName);
        img.setImageResource(resId);
        return view;
    }

    @Override
    public int getItemsCount() {
        return countries.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return countries.get(index).getName();
    }

    public Country getItemValue(int index) {
        return countries.get(index);
    }

    /**
     * Looks the name up as a static field of R.drawable by reflection and returns its resource id,
     * or -1 when no such field exists or it cannot be read.
     */
    private int getResId(String drawableName)
    {
        int resId = -1;
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            resId = field.getInt(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }
}
