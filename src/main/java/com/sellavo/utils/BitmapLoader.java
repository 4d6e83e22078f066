package com.sellavo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {

    /**
     * Decodes the file at full size. Returns null when it cannot be decoded.
     */
    public static Bitmap load(final String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the file subsampled by the largest power of two that still leaves it at least
     * width x height, so a large picture does not fill the memory. A size of 0 decodes it whole.
     */
    public static Bitmap load(final String path, final int width, final int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
