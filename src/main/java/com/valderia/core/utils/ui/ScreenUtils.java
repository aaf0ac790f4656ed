/*
 * Static helpers that read and change screen properties through a Context or Activity: display
 * density, the display's pixel size, the window's full-screen flag and the requested orientation.
 * Each method stands alone and shares no state. On null input each one returns a neutral value
 * (1.0, -1 or false) or does nothing, instead of reaching the framework.
 */
package com.valderia.core.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * Falls back to 1.0, the baseline density, if reading the metrics throws (a null context, for
     * example), so callers still get a usable multiplier.
     */
    public static float getDensity(Context context) {
        float density = 1.0F;

        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return density;
    }

    /**
     * Returns the height in pixels, or -1 for a null context. From API 17 getRealSize includes
     * system areas such as the navigation bar. Older releases use getSize, which leaves out system
     * decoration, so the result for one device can differ between releases.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return -1;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealSize(size);
            } else {
                windowManager.getDefaultDisplay().getSize(size);
            }

            return size.y;
        }
    }

    /**
     * Same measurement as getScreenHeight but returns the x size. Both follow the current
     * rotation, so width and height swap when the device turns.
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return -1;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealSize(size);
            } else {
                windowManager.getDefaultDisplay().getSize(size);
            }

            return size.x;
        }
    }

    /**
     * Tests only the window's attribute flags, so it reflects setFullScreen, setNonFullScreen and
     * toggleFullScreen.
     */
    public static boolean isFullScreen(Activity activity) {
        // False for a null activity.
        return activity == null ? false : (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * False for null and also when the orientation is undefined, so isLandscape and isPortrait can
     * both be false at once.
     */
    public static boolean isLandscape(Context context) {
        return context == null ? false : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context == null ? false : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void setFullScreen(Activity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Requests fixed landscape, which holds until another orientation is requested; setPortrait
     * does the same for portrait.
     */
    public static void setLandscape(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void setNonFullScreen(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setPortrait(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void toggleFullScreen(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            // Only FLAG_FULLSCREEN is tested, but it is added or cleared together with
            // FLAG_LAYOUT_NO_LIMITS.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

        }
    }
}
