/*
 * Formats a byte count as kilobytes for display.
 */
package com.valderia.core.utils.app;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 存储空间单位换算
 */
public class SizeUtil {

    private static final int BYTES_PER_KB = 1024;
    private static final int BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    private static final int BYTES_PER_GB = BYTES_PER_MB * BYTES_PER_KB;

    public static String bytes2kb(long bytes) {

        DecimalFormat df = new DecimalFormat("###.00");

        // Integer division drops the remainder: 1536 bytes gives 1 and formats as "1.00", while
        // below 1024 the float path keeps the fraction, so 512 gives "0.50".
        long kb = bytes / BYTES_PER_KB;
        Log.d("sharesdk", "size:" + bytes + "   " + kb);
        if (kb >= 1)
            return df.format(kb);
        return String.format(Locale.getDefault(), "%.2f", bytes / (float) BYTES_PER_KB);
    }


}
