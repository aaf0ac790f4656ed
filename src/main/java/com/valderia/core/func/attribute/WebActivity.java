/*
 * Opens an activity whose window is shrunk to 1 x 1 pixel at the top-left corner and hosts a
 * WebView that loads the bundled fingerprint.html with JavaScript and DOM storage enabled. A
 * JsBridge built from this activity and the WebView is exposed to the page as "customer". Once the
 * page finishes loading, the activity calls the page function
 * sendClientMessage('getFingerprint',''). The value that evaluateJavascript returns is only
 * logged. The WebView cancels every navigation the page attempts and logs console output, so it
 * stays on the bundled page.
 */
package com.valderia.core.func.attribute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valderia.core.utils.LogUtil;

public class WebActivity extends Activity {
    /**
     * Set to this activity in onCreate and cast back to Activity when the bridge is built.
     */
    private Context context;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        context = this;
        // Gravity LEFT|TOP with x = y = 0 pins the window to the corner, and the 1 x 1 size keeps
        // it from showing any visible content.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);

        setupWebView();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = new WebView(this);
        //创建RelativeLayout的布局参数，宽度和高度均为1像素
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);//是否可以缩放
        webSettings.setBuiltInZoomControls(true);//启用内置缩放
        webSettings.setUseWideViewPort(false);//不使用宽视口
        webSettings.setJavaScriptEnabled(true);//启用js
        webSettings.setDomStorageEnabled(true);//启用DOM存储
        webView.setLayoutParams(params);

        // The interface is added before loadUrl below, so the "customer" object already exists
        // when the page script first runs.
        final JsBridge jsCallBack = new JsBridge((Activity) context,webView);
        webView.addJavascriptInterface(jsCallBack,"customer");
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);//设置WebView是否使用预览模式加载界面。
        // LOAD_NO_CACHE makes each load of the page and its resources bypass the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // evaluateJavascript exists only from KITKAT (API 19) on. Older versions run the
                // same call as a javascript: URL, which gives no return value back to Java.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("sendClientMessage('getFingerprint','')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            LogUtil.d("WebActivity---onReceiveValue:" + value);
                        }
                    });
                } else{
                    webView.loadUrl("javascript:sendClientMessage('getFingerprint','')");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                LogUtil.i("shouldOverrideUrlLoading:" + url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output from the page is the only page-side logging that reaches the app
                // log.
                LogUtil.i("onConsoleMessage message:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.loadUrl("file:///android_asset/fingerprint.html");
    }

}
