/*
 * Binds gossips to rows of a channel list that shows text, a relative date, an optional full-size
 * image and, when a video exists, a play button that opens VideoPlayerActivity. Row views are
 * cached in a GossipViewHolder kept as the view tag, and click listeners are set again on every
 * bind so they act on the row's current gossip. A separate path fetches a ParseFile in the
 * background and decodes it, downsampled toward 80 dp, into an ImageView through AsyncBitmapLoad;
 * AsyncDrawable pairs a drawable with a weakly held BitmapWorkerTask.
 */
package com.fendara.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.VideoPlayerActivity;
import com.fendara.fragments_v3.Tab2Fragment;
import com.fendara.models.Gossip;
import com.fendara.utils.StringUtils;
import com.fendara.views.helpers.BitmapUtil;
import com.fendara.views.helpers.BitmapWorkerTask;
import com.fendara.views.helpers.GossipUtils;
import com.fendara.views.helpers.GossipViewHolder;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class ListGossipsChannelsAdapter extends ArrayAdapter {
    ArrayList<Gossip> mList;
    int layoutResourceId;
    Context mContext;

    private static final String TAG = ListGossipsChannelsAdapter.class.getSimpleName();

    public ListGossipsChannelsAdapter(Context context, int resource, ArrayList<Gossip> objects) {
        super(context, resource, objects);
        mContext = context;
        layoutResourceId = resource;
        mList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Gossip itemGossip = mList.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final GossipViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            // The cast requires an Activity context.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            convertView = inflater.inflate(layoutResourceId, parent,
                    false);

            viewHolder = new GossipViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GossipViewHolder) convertView.getTag();
        }
        viewHolder.tvGossipText.setText(itemGossip.getText());

        if (itemGossip.getCreatedAt() != null) {
            viewHolder.tvGossipDate.setText(StringUtils.getTimeAgo(itemGossip.getCreatedAt().getTime(), mContext));
        } else {
            viewHolder.tvGossipDate.setText("");
        }

        final String imgFullUrl = itemGossip.getImageFullUrl();

        if (imgFullUrl != null) {
            // Copies the current layout params and sets the height to the screen width minus 20
            // dp, e.g. 1080 - 60 = 1020 px at density 3.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) viewHolder.imvGossipImage.getLayoutParams());
            lp.height = (int) (MainActivity.s_width - 20 * MainActivity.density);
            viewHolder.imvGossipImage.setLayoutParams(lp);
            viewHolder.imvGossipImage.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(imgFullUrl);

            viewHolder.imvGossipImage.setImageURI(uri);
        } else {
            // Hidden so a recycled row without an image does not keep the previous one.
            viewHolder.imvGossipImage.setVisibility(View.GONE);
        }

        // Registered again on each bind so sharing uses this row's gossip, not one bound earlier
        // to the same view.
        viewHolder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GossipUtils.shareGossip(mContext, itemGossip);
            }
        });

        final String videoUrl = itemGossip.getVideoFullUrl();
        if (videoUrl != null) {
            RelativeLayout.LayoutParams lp_play = (RelativeLayout.LayoutParams) viewHolder.playButton.getLayoutParams();
            // Derives the play button's top margin from the screen width, e.g. (1080 - 345) / 2 =
            // 367 px at width 1080 and density 3.
            lp_play.topMargin = (int) (MainActivity.s_width - 115 * MainActivity.density) / 2;
            viewHolder.playButton.setLayoutParams(lp_play);
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                //  open the video player
                Intent videoAct =new Intent(mContext, VideoPlayerActivity.class);
                // The flag allows the activity to be started from a Context that is not an
                // Activity.
                videoAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                videoAct.putExtra("GOSSIP_VIDEO_URL", videoUrl);
                      mContext.startActivity(videoAct);
                  // Records the clicked row's position in Tab2Fragment.listPos after launching the
                  // player.
                  Tab2Fragment.listPos = position;
              }
            });
        } else {
            // Hidden so a recycled row without a video shows no play button.
            viewHolder.playButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Fetches the file's bytes in the background with Parse and, on success, decodes them on an
     * AsyncTask into imgChannel; a null file shows the launcher icon at once, and a fetch error is
     * only logged.
     */
    private void loadImage(ParseFile imageFile, final ImageView imgChannel) throws OutOfMemoryError {

        if (imageFile != null) {
            imageFile.getDataInBackground(new GetDataCallback() {

                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        // The bytes are boxed into Byte objects because the AsyncTask takes its
                        // parameters as a Byte varargs array.
                        new AsyncBitmapLoad(imgChannel).execute(
                                ArrayUtils.toObject(data));
                    } else {
                        Log.e(TAG,  "Error getting file data");
                    }
                }
            });
        } else {
            imgChannel.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * Decodes image bytes off the main thread into a drawable, downsampled toward 80 by 80 dp, and
     * sets it on the given view when done.
     */
    class AsyncBitmapLoad extends AsyncTask<Byte, Void, Drawable> {
        private byte[] data;
        private ImageView imageView;

        public AsyncBitmapLoad(ImageView imgView) {
            imageView = imgView;
        }
        @Override
        protected Drawable doInBackground(Byte... params) {
            data = ArrayUtils.toPrimitive(params);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, so calculateInSampleSize can pick a
            // downsampling factor before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            options.inSampleSize = BitmapUtil.calculateInSampleSize(
                    options, (int)(80 * MainActivity.density), (int)(80 * MainActivity.density));
            options.inJustDecodeBounds = false;

            Bitmap bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Log.i(TAG, "Bmp1 " + bitmap.getHeight() + " " + bitmap.getWidth());

            return new BitmapDrawable(mContext.getResources(), bitmap);
        }

        @Override
        protected void onPostExecute(final Drawable drawable) {
            // Sets the drawable only when both the target view and the result exist.
            if (imageView != null && drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }

    }

    /**
     * Holds its BitmapWorkerTask only weakly, so the drawable does not keep the task reachable;
     * the image itself is decoded from the bytes in the constructor.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(byte[] data, BitmapWorkerTask bitmapWorkerTask) {
            super(new ByteArrayInputStream(data));
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        /**
         * Returns null once the task has been garbage collected.
         */
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
