/*
 * Tests ImageUtil.compressImage on one fixed 320x240 JPEG source under Robolectric. The first test
 * covers the quality path: the full-quality bytes come back when they fit, and otherwise the
 * search keeps the last quality that fit. The second test covers downsampling, used when no
 * quality fits, which stops at a width of one pixel. Each bound is worked out from jpegSize on the
 * same fixture, so the bounds follow the encoder's actual output.
 */
package com.weldevik.xinyin.mooddiary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    private final Bitmap image = noisyGradient();

    /**
     * 320x240, a colour gradient with noise, so that the JPEG quality matters.
     */
    public static Bitmap noisyGradient() {
        // The fixed seed makes the pixels, and so every JPEG size compared below, the same on each
        // run.
        Random random = new Random(6);
        int[] pixels = new int[320 * 240];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 320, y = i / 320, noise = random.nextInt(49) - 24;
            // nextInt(49) - 24 gives noise in -24..24. For example, x=160, y=120 with no noise
            // gives red 127, green 127 and blue 128+13=141, with opaque alpha.
            pixels[i] = 0xff000000 | clamp(x * 255 / 320 + noise) << 16 | clamp(y * 255 / 240 + noise) << 8 | clamp(128 + (x - y) / 3 + noise);
        }
        return Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // Keeps each channel in 0..255, so that a shifted negative or oversized value can't spill
        // into the other bytes of the pixel.
        return Math.max(0, Math.min(255, value));
    }

    private int jpegSize(int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    private static int width(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    @Test
    public void fullQualityWhenItFitsElseTheQualitySearchKeepsAPassThatFits() {
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, full);
        // A bound one byte above the size at quality 100 lets quality 100 fit, so the result must
        // match the direct compress byte for byte.
        assertArrayEquals(full.toByteArray(), ImageUtil.compressImage(image, full.size() + 1));

        byte[] third = ImageUtil.compressImage(image, full.size() / 3);
        // The result fits a third of the size and keeps width 320, so lowering the quality alone
        // reached the bound.
        assertTrue(third.length <= full.size() / 3);
        assertEquals(320, width(third));

        // The search rises 50, 75, 87, 93, 96, 98: its last pass overshoots, the one before fits.
        int max = jpegSize(98) - 1;
        assertTrue(jpegSize(96) < max * 0.9);
        byte[] kept = ImageUtil.compressImage(image, max);
        assertEquals(jpegSize(96), kept.length);
        assertEquals(320, width(kept));
    }

    @Test
    public void downsamplesWhereNoQualityFitsAndEnds() {
        // Three quarters of the size at quality 1 is too small for even the lowest quality, so
        // only downsampling can fit.
        int max = jpegSize(1) * 3 / 4;
        byte[] smaller = ImageUtil.compressImage(image, max);
        assertTrue(smaller.length <= max);
        assertTrue(width(smaller) < 320);

        // Too small for any JPEG: it halves down to one pixel and stops there.
        assertEquals(1, width(ImageUtil.compressImage(image, 1)));
    }
}
