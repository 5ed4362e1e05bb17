/*
 * Turns a string-array resource of colour pairs into full-page pager items. Each item is a
 * LinearLayout whose background is a linear gradient from the first colour at top-left to the
 * second at bottom-right. The pairs are parsed once in the constructor into listColors, which
 * sizes the pager. The same array feeds page creation and getColorAtPosition, which turns a pair
 * back into text.
 */
package com.fendara.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendara.R;

public class ColorPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * One row per array entry holding two ARGB ints; an entry that fails to parse holds -1 twice,
     * which renders as opaque white.
     */
    private int[][] listColors;

    public ColorPagerAdapter(Context context) {
        mContext = context;

        String[] colorsString = mContext.getResources().getStringArray(R.array.listColor);
        listColors = new int[colorsString.length][2];
        for(int i=0; i<colorsString.length; i++)
        {
            try
            {
                // Each entry is read as two colours split on '|', such as "#ff0000|#00ff00".
                String[] colors = colorsString[i].split("\\|");
                listColors[i][0] = Color.parseColor(colors[0]);
                listColors[i][1] = Color.parseColor(colors[1]);
            }
            catch (IllegalArgumentException e)
            {
                listColors[i][0] = -1;
                listColors[i][1] = -1;
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return listColors.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout itemView = new LinearLayout(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        itemView.setLayoutParams(layoutParams);

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                listColors[position]);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setCornerRadius(0f);
        itemView.setBackground(gradientDrawable);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    /**
     * Color.rgb forces full alpha, so toHexString yields eight digits, and dropping the first two
     * strips the alpha: 0xFF00FF00 becomes "00ff00". The result has the form "rrggbb|rrggbb" with
     * no '#'.
     */
    public String getColorAtPosition(int position)
    {
        int color1 = listColors[position][0];
        int color2 = listColors[position][1];
        String strColor1 = Integer.toHexString(Color.rgb(Color.red(color1), Color.green(color1), Color.blue(color1)));
        String strColor2 = Integer.toHexString(Color.rgb(Color.red(color2), Color.green(color2), Color.blue(color2)));
        if (strColor1.length() == 8)
        {
            strColor1 = strColor1.substring(2);
        }
        if (strColor2.length() == 8)
        {
            strColor2 = strColor2.substring(2);
        }
        return strColor1 + "|" + strColor2;
    }
}
