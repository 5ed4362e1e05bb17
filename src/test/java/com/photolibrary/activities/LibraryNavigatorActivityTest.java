/*
 * Checks the picture library screen under Robolectric by putting three JPEG rows into the media
 * store, opening LibraryNavigatorActivity and expecting one grid cell per picture. A tap on a cell
 * in the normal grid starts a crop intent for that picture. Once the adapter is made selectable,
 * each tap flips the cell's select mark and veil and starts nothing.
 */
package com.photolibrary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.alledex.common.media.MediaPhoto;
import com.alledex.common.media.MediaPhotosAdapter;
import com.fendara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryNavigatorActivityTest {

    @Test
    public void showsTheDevicePicturesAndCropsOrSelectsTheTappedOne() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri[] pictures = new Uri[3];
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture" + i + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            pictures[i] = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        LibraryNavigatorActivity activity = Robolectric.buildActivity(LibraryNavigatorActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.library_grid);
        // Runs the work queued on the main looper so the grid is filled before its cells are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getChildCount());

        grid.getChildAt(2).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The grid may not keep insertion order, so the crop URI is matched against all inserted
        // pictures and then against adapter item 2, the cell tapped.
        assertTrue(Arrays.asList(pictures).contains(crop.getData()));
        assertEquals(((MediaPhoto) grid.getAdapter().getItem(2)).getPictureURL(), crop.getData().toString());

        ((MediaPhotosAdapter) grid.getAdapter()).setIsGridSelectable(true);
        ((MediaPhotosAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Idles again so the grid rebinds its cells in selectable mode after the data-changed
        // notice.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.getChildAt(1);
        View mark = cell.findViewById(R.id.container_icon_select);
        View veil = cell.findViewById(R.id.picture_transparent);
        // An unselected cell hides the mark and shows the veil, and two taps bring it back to this
        // state.
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(View.VISIBLE, veil.getVisibility());
        cell.performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(View.GONE, veil.getVisibility());
        cell.performClick();
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(View.VISIBLE, veil.getVisibility());
        // The crop intent was already taken off the queue above, so null proves selection taps
        // start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
