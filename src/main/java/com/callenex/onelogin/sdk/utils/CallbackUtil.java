/*
 * Every callback runs through one place: a null callback only logs a warning, and an exception
 * thrown by the callback is logged and swallowed, so it never returns to the SDK code that
 * reported the result.
 */
package com.callenex.onelogin.sdk.utils;

import com.callenex.onelogin.sdk.client.SubCallback;

import app.util.Strings;

public class CallbackUtil {
    public static final String TAG = "CallbackUtil";

    public static void doCallback(final SubCallback back, final boolean state, final String msg) {
        if (back != null) {
            try {
                back.onResult(state, msg);
            } catch (Exception e) {
                Logger.force("CallbackUtil", Strings.startBuilder("doCallback error:").append(e.getMessage()).toString());
                e.printStackTrace();
            }
        } else {
            Logger.w(TAG, "call back is null");
        }
    }
}
