/*
 * Pages through tutorial screens built from three resource-id arrays that a subclass fills in,
 * with the count taken from the titles array. Each page is inflated, filled from the arrays at its
 * position and added to the container. A one-shot layout listener gives every page's content box
 * at least the height of the tallest box measured so far. The last page gets a shorter description
 * and can show a terms link.
 */
package com.fendara.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fendara.R;

public class TutorialBasePagerAdapter extends PagerAdapter {

	// Context of the app
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * Resource ids set by a subclass; they must be non-null before the pager first asks for the
	 * count or a page.
	 */
	protected int[] listImages;
	protected int[] listDescriptions;
	protected int[] listTitles;
	/**
	 * Shows the terms link on the last page only when a subclass sets it to true.
	 */
	protected boolean cguExist = false;

 	/**
 	 * Shared by all pages and only ever grows, so earlier pages are not stretched when a later
 	 * page turns out taller.
 	 */
 	private int maxHeight = 0;

	public TutorialBasePagerAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The titles array alone sets the page count; shorter image or description arrays just
		// leave those fields empty.
		return listTitles.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View itemView = mLayoutInflater.inflate(R.layout.item_tutorial_layout, container, false);

		final View linearLayout = itemView.findViewById(R.id.item_tuto_layout_container);
		ViewTreeObserver vto = linearLayout.getViewTreeObserver();
		// The listener removes itself on its first call, so each page is measured once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Older APIs only offer the deprecated removal method name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				int viewHeight = linearLayout.getHeight();

				// Example: a first page measuring 400 sets maxHeight to 400; a later page at 350
				// is stretched to 400; a page at 450 raises maxHeight to 450.
				if (maxHeight > viewHeight) {
					ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
					layoutParams.height = maxHeight;
					linearLayout.setLayoutParams(layoutParams);
				}
				else {
					maxHeight = viewHeight;
				}
			}
		});

		SimpleDraweeView img = (SimpleDraweeView) itemView.findViewById(R.id.item_tuto_image);
		// The image is set as the placeholder of the drawee hierarchy, not as a loaded image.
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

		// The last page is found from the descriptions length; it gets 2 lines, every other page
		// 3.
		if (listDescriptions.length == position + 1) {
			description.setMaxLines(2);
		}
		else {
			description.setMaxLines(3);
		}

		TextView cgu = (TextView) itemView.findViewById(R.id.item_tuto_cgu);
		cgu.setVisibility((cguExist && listDescriptions.length == position + 1) ? View.VISIBLE : View.GONE);
		// The click handler is attached even when the link is hidden; it opens the terms document
		// through an ACTION_VIEW intent.
		cgu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri urlCGU = Uri.parse("http://tutorial-terms.example/cgu.pdf");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlCGU);
				view.getContext().startActivity(browserIntent);
			}
		});

		// The view is added to the container and also returned as the key, which is what
		// isViewFromObject compares against.
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
