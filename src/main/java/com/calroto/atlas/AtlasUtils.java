package com.calroto.atlas;

import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calroto.sdk.messaging.MessagePart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AtlasUtils {

    /**
     * Decodes message images off the main thread and keeps them by part id.
     */
    public static final ImageLoader imageLoader = new ImageLoader();

    /**
     * Someone who takes part in a conversation.
     */
    public interface Participant {
        String getName();

        Drawable getAvatarDrawable();
    }

    /**
     * Tells who a chat user id is; null when unknown.
     */
    public interface ParticipantProvider {
        Participant getParticipant(String userId);
    }

    public static class ImageLoader {

        public interface InputStreamProvider {
            InputStream getInputStream();
        }

        public interface ImageLoadListener {
            void onImageLoaded(ImageSpec spec);
        }

        /**
         * One request: the part id and the size it is wanted at.
         */
        public static class ImageSpec {
            public final Uri id;
            public final int width;
            public final int height;

            ImageSpec(Uri id, int width, int height) {
                this.id = id;
                this.width = width;
                this.height = height;
            }
        }

        private final Map<Uri, Object> cache = Collections.synchronizedMap(new HashMap<Uri, Object>());
        private final Executor executor = Executors.newSingleThreadExecutor();

        /**
         * A Bitmap, or a Movie for an animated image; null until loaded.
         */
        public Object getImageFromCache(Uri id) {
            return cache.get(id);
        }

        /**
         * Decodes the stream in the background (a Movie when animated), caches it under the id and
         * then tells the listener on the main thread. Nothing is told when it cannot be decoded.
         */
        public ImageSpec requestImage(final Uri id, final InputStreamProvider streamProvider, int width, int height,
                                      final boolean animated, final ImageLoadListener listener) {
            final ImageSpec spec = new ImageSpec(id, width, height);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    InputStream in = streamProvider.getInputStream();
                    Object image = animated ? Movie.decodeStream(in) : BitmapFactory.decodeStream(in);
                    if (image != null) {
                        cache.put(id, image);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onImageLoaded(spec);
                            }
                        });
                    }
                }
            });
            return spec;
        }
    }

    public static class MessagePartBufferedStreamProvider implements ImageLoader.InputStreamProvider {
        private final MessagePart part;

        public MessagePartBufferedStreamProvider(MessagePart part) {
            this.part = part;
        }

        @Override
        public InputStream getInputStream() {
            return new BufferedInputStream(new ByteArrayInputStream(part.getData()));
        }
    }

    public static class Tools {
        /**
         * The direct child of the group with that id, or null.
         */
        public static View findChildById(ViewGroup group, int id) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == id) {
                    return group.getChildAt(i);
                }
            }
            return null;
        }
    }
}
