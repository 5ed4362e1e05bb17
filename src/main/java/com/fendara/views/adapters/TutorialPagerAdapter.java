/*
 * Chooses the tutorial pages by the static SplashActivity.GOSSIP_APP value and fills the base
 * adapter's image, title and description arrays, plus the terms flag. Each case keeps its three
 * arrays the same length, so every page has an image, a title and a description.
 */
package com.fendara.views.adapters;

import android.content.Context;

import com.fendara.R;
import com.fendara.activities.SplashActivity;

public class TutorialPagerAdapter extends TutorialBasePagerAdapter {

	public TutorialPagerAdapter(Context context) {
		super(context);

		// Values other than 1, 2 or 3 assign no arrays, leaving them null when getCount reads the
		// titles length.
		switch (SplashActivity.GOSSIP_APP) {
		case 1:
			// Seven pages, with the terms link on the seventh; the first image is used again on
			// the last page.
			cguExist = true;
			listImages = new int[] {
				R.drawable.tuto_1,
				R.drawable.new_tuto_2,
				R.drawable.tuto_3,
				R.drawable.new_tuto_4,
				R.drawable.new_tuto_5,
				R.drawable.tuto_6,
				R.drawable.tuto_1,
			};

			listTitles = new int[] {
				R.string.title_01,
				R.string.title_02,
				R.string.title_03,
				R.string.title_04_new,
				R.string.title_05_new,
				R.string.title_06,
				R.string.title_07,
			};

			listDescriptions = new int[] {
				R.string.description_01,
				R.string.description_02,
				R.string.description_03,
				R.string.description_04_new,
				R.string.description_05_new,
				R.string.description_06,
				R.string.description_07,
			};

			break;

		case 2:
			// A single page with no terms link.
			cguExist = false;
			listImages = new int[] {
				R.drawable.tuto_new,
			};

			listTitles = new int[] {
				R.string.tutorial_1_title,
			};

			listDescriptions = new int[] {
				R.string.tutorial_1_message,
			};

			break;

		case 3:
			// Four pages using the original fourth title, description and image, with no terms
			// link.
			cguExist = false;
			listImages = new int[] {
				R.drawable.tuto_1,
				R.drawable.tuto_2,
				R.drawable.tuto_3,
				R.drawable.tuto_4,
			};

			listTitles = new int[] {
				R.string.title_01,
				R.string.title_02,
				R.string.title_03,
				R.string.title_04,
			};

			listDescriptions = new int[] {
				R.string.description_01,
				R.string.description_02,
				R.string.description_03,
				R.string.description_04,
			};
			break;

		default:
			break;
		}
	}
}
