/*
 * Thin wrappers over SharedPreferences: each call opens a private preferences file by name, then
 * either reads one key with a default or writes one value and commits it. The overloads without a
 * file name go to DEFAULT_FILE, and the feedback-market pair keeps one boolean per market package
 * in its own file.
 */
package com.valderia.core.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access. The forms without a file name use the SDK's own file.
 */
public final class PreferencesUtil {
    public static final String DEFAULT_FILE = "valderia_core_pref";
    /**
     * Keys in this file are market package names, each mapped to true once feedback was sent
     * there.
     */
    private static final String FEEDBACK_MARKET_FILE = "feedback_market";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never written.
     */
    public static String getString(Context context, String key) {
        // The null default is what lets callers tell an unwritten key from a stored value.
        return prefs(context, DEFAULT_FILE).getString(key, null);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit writes synchronously and returns whether the write reached storage, so every put
        // in this class blocks its caller and reports success.
        return prefs(context, DEFAULT_FILE).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getBoolean(context, DEFAULT_FILE, key, defValue);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return prefs(context, file).getBoolean(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return putBoolean(context, DEFAULT_FILE, key, value);
    }

    public static boolean putBoolean(Context context, String file, String key, boolean value) {
        return prefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return prefs(context, file).getInt(key, defValue);
    }

    public static boolean putInt(Context context, String file, String key, int value) {
        return prefs(context, file).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        // An unwritten key reads as 0.
        return getLong(context, DEFAULT_FILE, key, 0L);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getLong(context, DEFAULT_FILE, key, defValue);
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return prefs(context, file).getLong(key, defValue);
    }

    public static boolean putLong(Context context, String key, long value) {
        return putLong(context, DEFAULT_FILE, key, value);
    }

    public static boolean putLong(Context context, String file, String key, long value) {
        return prefs(context, file).edit().putLong(key, value).commit();
    }

    /**
     * Whether the user was already sent to this market to give feedback.
     */
    public static boolean isFeedbackedMarket(Context context, String marketPackage) {
        // A market never recorded reads as false.
        return getBoolean(context, FEEDBACK_MARKET_FILE, marketPackage, false);
    }

    public static void setFeedbackMarket(Context context, String marketPackage) {
        // Only ever stores true; nothing in this class clears the mark again.
        putBoolean(context, FEEDBACK_MARKET_FILE, marketPackage, true);
    }
}
