package com.weldevik.xinyin.mooddiary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class ImageUtil {
    /**
     * Returns JPEG bytes under maxSize where it can. It first binary-searches the quality over at
     * most 6 passes, then downsamples. Data already under maxSize at quality 100 is returned
     * unchanged.
     */
    public static byte[] compressImage(Bitmap image, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int minQuality = 0;
        int maxQuality = 100;
        int quality = (maxQuality + minQuality) / 2;
        byte[] data = baos.toByteArray();
        int count = 6;
        // The last pass under 90% of maxSize: the search may end on a pass above maxSize after it.
        byte[] fitting = null;
        if (data.length < maxSize) {
            return data;
        }
        while (count > 0) {
            int size;
            quality = (maxQuality + minQuality) / 2;
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            data = baos.toByteArray();
            size = data.length;
            // Under 90% of maxSize the quality can rise, and between 90% and maxSize the result is
            // accepted at once. Above maxSize the quality must drop.
            if (size < maxSize * 0.9) {
                minQuality = quality;
                fitting = data;
            } else {
                if (size <= maxSize) {
                    break;
                }
                maxQuality = quality;
            }
            count--;
        }
        if (data.length > maxSize && fitting != null) {
            data = fitting;
        }
        if (data.length < maxSize) {
            return data;
        }

        // Downsample until the data fits or stops shrinking
        int size = 0;
        // The loop stops when a pass leaves the length unchanged. Each pass at least halves the
        // sides, down to one pixel.
        while (data.length > maxSize && data.length != size) {
            size = data.length;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Pixel count falls with the square of the sample size, so the square root of the
            // overshoot is used, rounded up. For example, data 4x maxSize gives inSampleSize 2. A
            // sample size of 1 would only re-encode, whose length can change a little every time.
            options.inSampleSize = (int) Math.ceil(Math.sqrt((double) data.length / maxSize));
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, options);
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data = baos.toByteArray();
        }

        return data;
    }
}
