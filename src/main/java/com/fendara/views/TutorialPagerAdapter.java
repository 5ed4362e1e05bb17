/*
 * Supplies the pages of a seven-step tutorial pager, each inflated from one layout and filled from
 * three parallel arrays of image, title and description resources. A one-shot layout listener on
 * every page equalises heights: it records the tallest container seen so far in maxHeight and
 * stretches shorter ones to match. The last page shows two description lines instead of three,
 * plus a link that opens the terms document in a browser. Pages are added to the container on
 * creation and removed on destruction, and the page view itself serves as the pager's key object.
 */
package com.fendara.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;

public class TutorialPagerAdapter extends PagerAdapter {


    /**
     * Tallest page container measured so far, in pixels, shared by every page this adapter
     * creates.
     */
    private int maxHeight = 0;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Indexed by page position. listTitles sets the page count, and each lookup below checks the
     * array's length, so a shorter array leaves that page's layout default.
     */
    private int[] listImages = {R.drawable.tuto_1, R.drawable.new_tuto_2, R.drawable.tuto_3, R.drawable.new_tuto_4, R.drawable.new_tuto_5, R.drawable.tuto_6, R.drawable.tuto_1};
    private int[] listTitles = {R.string.title_01, R.string.title_02, R.string.title_03, R.string.title_04_new, R.string.title_05_new, R.string.title_06, R.string.title_07};
    private int[] listDescriptions = {R.string.description_01, R.string.description_02, R.string.description_03, R.string.description_04_new, R.string.description_05_new, R.string.description_06, R.string.description_07};

    public TutorialPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listTitles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough to match a
        // view with its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_tutorial_layout, container, false);

        final LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.item_tuto_layout_container);
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the height check runs once per
                // page; before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int viewHeight = linearLayout.getHeight();
                // If the first page measures 500 and the next 420, the next is forced to 500; a
                // page taller than all earlier ones raises maxHeight instead.
                if (maxHeight > viewHeight) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                    layoutParams.height = maxHeight;
                    linearLayout.setLayoutParams(layoutParams);
                } else {
                    maxHeight = viewHeight;
                }
            }
        });

        SimpleDraweeView img = (SimpleDraweeView) itemView.findViewById(R.id.item_tuto_image);
        if (listImages.length > position) {
            GenericDraweeHierarchy hierarchy = img.getHierarchy();
            hierarchy.setPlaceholderImage(listImages[position]);
            img.setHierarchy(hierarchy);
        }

        TextView title = (TextView) itemView.findViewById(R.id.item_tuto_title);
        if (listTitles.length > position) {
            title.setText(listTitles[position]);
        }

        TextView description = (TextView) itemView.findViewById(R.id.item_tuto_description);
        if (listDescriptions.length > position) {
            description.setText(listDescriptions[position]);
        }
        // Position 6, the last, gets two description lines to leave room for the link; earlier
        // pages get three.
        description.setMaxLines(listDescriptions.length == position + 1 ? 2 : 3);

        TextView cgu = (TextView) itemView.findViewById(R.id.item_tuto_cgu);
        // The terms link is shown only on the last page.
        cgu.setVisibility(listDescriptions.length == position + 1 ? View.VISIBLE : View.GONE);
        cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri urlCGU = Uri.parse("http://app.example/cgu.pdf");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlCGU);
                view.getContext().startActivity(browserIntent);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated item root to be a LinearLayout; any other root type would
        // throw ClassCastException here.
        container.removeView((LinearLayout) object);
    }
}
