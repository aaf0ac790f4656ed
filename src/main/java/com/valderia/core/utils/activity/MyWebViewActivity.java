/*
 * Full-screen WebView screen. The static starters put the URL and optional title styling into
 * intent extras, and onCreate reads them in initView before loading the URL. The WebViewClient
 * keeps navigation inside this view, hands mailto: and intent: links to other apps, and shows a
 * loading view while a page loads. The back button and back key step through page history before
 * closing. Lifecycle callbacks pause, resume and tear down the WebView, and forward pause and
 * resume to JMData.
 */
package com.valderia.core.utils.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderia.core.R;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;

public class MyWebViewActivity extends Activity {

	public WebView webView;
	private String url;

	/**
	 * Only the uri extra is set, so initView finds no title and hides the top bar.
	 */
	public static void startActivity(Context context, String uriString) {
		Intent intent = new Intent(
				context,
				MyWebViewActivity.class);
		intent.putExtra("uri", uriString);
		context.startActivity(intent);
	}

	/**
	 * titleColor colours the title text and colorBg the bar. A value of 0 keeps the layout's colour,
	 * so fully transparent black cannot be chosen.
	 */
	public static void startActivityWithTitle(Context context, String uriString, String title, int titleColor, int colorBg) {
		// These extra keys must match the ones read in initView.
		Intent intent = new Intent(context, MyWebViewActivity.class);
		intent.putExtra("uri", uriString);
		intent.putExtra("title", title);
		intent.putExtra("titleColor", titleColor);
		intent.putExtra("titleBg", colorBg);
		context.startActivity(intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initView() {
		setContentView(R.layout.activity_mywebview);
		Intent intent = this.getIntent();
		url = intent.getStringExtra("uri");
		String mTitle = intent.getStringExtra("title");
		// A missing colour extra reads as 0, which initView treats as keeping the layout colour.
		int titleColor = intent.getIntExtra("titleColor", 0);
		int colorBg = intent.getIntExtra("titleBg", 0);
		final View loadingView = findViewById(R.id.in_webview_loading);
		TextView title = findViewById(R.id.tv_webview_title);
		ImageView back = findViewById(R.id.iv_webview_back);
		RelativeLayout rl_webview_top = findViewById(R.id.rl_webview_top);

		// A blank or missing title hides the whole top bar instead of showing it empty.
		if (StringUtil.isBlank(mTitle)) {
			rl_webview_top.setVisibility(View.GONE);
		} else {
			title.setText(mTitle);
			if (titleColor != 0) {
				title.setTextColor(titleColor);
			}
			if (colorBg != 0) {
				rl_webview_top.setBackgroundColor(colorBg);
			}
			rl_webview_top.setVisibility(View.VISIBLE);
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes back one page if there is history and otherwise closes the screen. The null
				// check covers a click after onDestroy has cleared webView.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

		this.webView = findViewById(R.id.wv_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);// 打开JavaScript开关
		settings.setDomStorageEnabled(true);// 设置适应Html5的一些方法
		 settings.setUseWideViewPort(true);// 这个设置支持webview对viewport的属性
		settings.setLoadWithOverviewMode(true);// 这个设置代表可以缩小网页
		settings.setSupportZoom(true); // support zoom
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
		settings.setLoadsImagesAutomatically(true);// 当网络畅通的时候自动下载图片
		settings.setDefaultTextEncodingName("utf-8");
		webView.setInitialScale(100);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.i("MyWebViewActivity shouldOverrideUrlLoading:"
						+ url);
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					Uri data = Uri.parse(url);
					intent.setData(data);
					// Without a mail app nothing starts. resolveActivity is not asked: from
					// Android 11 it sees no mail app that the manifest does not name.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LogUtil.e("MyWebViewActivity no mail app:" + e);
					}
				} else if (url.startsWith("intent:")) {
					// The whole intent: URL becomes the data of a VIEW intent, which starts only
					// if some activity resolves it. Otherwise the click does nothing.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(url);
					intent.setData(data);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Paired with onPageStarted, so the loading view shows only while a page is
				// loading.
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so that page does not display.
				handler.cancel();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, because it sets url and webView, which the load below needs.
		initView();
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The content is blanked and the history cleared first. The view is then detached from
			// its parent before destroy(), and the field is nulled so later callbacks skip it.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks page history first and falls through to the default handling only
		// when there is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
		// Forwarded after the WebView is paused; onResume mirrors this order.
		JMData.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
		JMData.onResume();
	}
}
