package com.callenex.onelogin.sdk.utils;

import android.util.Log;

/**
 * The login client's log: d, w and e write only while isShowLog is on (SubSDK.isShowLog sets it),
 * force always writes.
 */
public class Logger {
    public static boolean isShowLog;

    public static void d(String tag, String msg) {
        if (isShowLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isShowLog) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isShowLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void force(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
