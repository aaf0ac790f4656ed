package com.valderia.core.func.attribute;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valderia.core.utils.LogUtil;

/**
 * The page's way back to the SDK, registered as "customer": fingerprint.html hands its device
 * fingerprint to getFingerprint, which starts the attribute request and closes the page.
 */
public class JsBridge {
    private final Activity activity;
    /**
     * The page's WebView, which calls this bridge.
     */
    private final WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Called by the page's script, on the WebView's script thread, with the fingerprint JSON.
     */
    @JavascriptInterface
    public void getFingerprint(String json) {
        LogUtil.i("attribute", "fingerprint:" + json);
        SEAttributeSDK.getInstance().landReadInfoBranelinSDKCallback.success(DeviceFingerprint.fromJson(json));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
