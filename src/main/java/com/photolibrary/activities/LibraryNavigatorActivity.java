package com.photolibrary.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import com.alledex.common.media.MediaPhoto;
import com.alledex.common.media.MediaPhotosAdapter;
import com.fendara.R;
import com.fendara.utils.SimpleThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The device's pictures from the media store, newest first, in a grid. A tapped picture goes to
 * the cropper, or is selected when the adapter is in grid-select mode.
 */
public class LibraryNavigatorActivity extends Activity {

    /**
     * Loads the grid's thumbnails off the UI thread.
     */
    public static Executor executor = Executors.newFixedThreadPool(2, new SimpleThreadFactory("LibraryNavigator"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_navigator);

        ArrayList<MediaPhoto> photos = new ArrayList<MediaPhoto>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                photos.add(new MediaPhoto(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString(), id));
            }
            cursor.close();
        }

        MediaPhotosAdapter adapter = new MediaPhotosAdapter(this, R.layout.row_media_photo, photos);
        adapter.setParentActivity(this);
        ((GridView) findViewById(R.id.library_grid)).setAdapter(adapter);
    }
}
