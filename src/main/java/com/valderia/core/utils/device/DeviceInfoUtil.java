package com.valderia.core.utils.device;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Device facts that need a context.
 */
public final class DeviceInfoUtil {

    /**
     * The WebView's default user agent, or the HTTP agent of the system when no WebView exists.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent");
        }
    }
}
