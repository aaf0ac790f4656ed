package com.valderia.core.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * Falls back to 1.0 when the lookup throws, including for a null context, so callers always
     * get a usable scale.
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
     * Returns -1 for a null context. From API 17, getRealSize reports the whole display including
     * system bars. Older versions report only the area left after decorations.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return -1;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager.getDefaultDisplay().getRealSize(size);
            } else {
                windowManager.getDefaultDisplay().getSize(size);
            }

            return size.y;
        }
    }

    /**
     * Same null rule and API split as getScreenHeight, reading x instead of y.
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return -1;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager.getDefaultDisplay().getRealSize(size);
            } else {
                windowManager.getDefaultDisplay().getSize(size);
            }

            return size.x;
        }
    }

    public static boolean isFullScreen(Activity activity) {
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN; false for a null activity.
        return activity == null ? false : (activity.getWindow().getAttributes().flags & 1024) == 1024;
    }

    public static boolean isLandscape(Context context) {
        // 2 is Configuration.ORIENTATION_LANDSCAPE; isPortrait below compares with 1,
        // ORIENTATION_PORTRAIT.
        return context == null ? false : context.getResources().getConfiguration().orientation == 2;
    }

    public static boolean isPortrait(Context context) {
        return context == null ? false : context.getResources().getConfiguration().orientation == 1;
    }

    public static void setFullScreen(Activity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(1024);
        }
    }

    public static void setLandscape(Activity activity) {
        if (activity != null) {
            // 0 is SCREEN_ORIENTATION_LANDSCAPE; setPortrait passes 1,
            // SCREEN_ORIENTATION_PORTRAIT.
            activity.setRequestedOrientation(0);
        }
    }

    public static void setNonFullScreen(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(1024);
        }
    }

    public static void setPortrait(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(1);
        }
    }

    public static void toggleFullScreen(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            // Only FLAG_FULLSCREEN (1024) is tested, but 1536 adds or clears it together with
            // FLAG_LAYOUT_NO_LIMITS (512).
            if ((window.getAttributes().flags & 1024) == 1024) {
                window.clearFlags(1536);
            } else {
                window.addFlags(1536);
            }

        }
    }
}
