package com.fendara.views.effects;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * A Fresco postprocessor that blurs the image in place with a box blur of the given radius
 * (a horizontal then a vertical pass).
 */
public class BlurFrescoTransformation extends BasePostprocessor {

    private final int radius;

    public BlurFrescoTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public String getName() {
        return "BlurFrescoTransformation" + radius;
    }

    @Override
    public void process(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blur(pixels, tmp, w, h, w, 1);
        blur(tmp, pixels, h, w, 1, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Averages each pixel with its neighbours along one direction: `len` pixels per line
     * `step` apart, `lines` lines starting `lineStep` apart.
     */
    private void blur(int[] in, int[] out, int len, int lines, int lineStep, int step) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
