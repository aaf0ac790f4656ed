/*
 * Turns a dp length into whole pixels with the display's density, rounding to nearest: 10dp at
 * density 2.75 gives 27.5 + 0.5, so 28.
 */
package com.valderia.core.utils.ui;

import android.content.Context;

/**
 * Converts between dp and pixels.
 */
public final class DensityUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
