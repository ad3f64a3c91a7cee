/*
 * Builds its view in code: a WebView with a loading indicator stacked on top of it in a
 * FrameLayout. The WebViewClient keeps followed links in this WebView and shows or hides the
 * indicator at each page start and finish. The back key walks back through the WebView's history
 * before it leaves the activity.
 */
package com.example.luofeimm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.httpbase.HttpBase;

/**
 * Shows a page of the server. Callers set loadUrl (a path on the server) and showLoadingImg (a
 * drawable shown until the page has loaded, or 0 for a spinner) before they start it.
 */
public class WebPageActivity extends Activity {
	/**
	 * Read only in onCreate, so it must be set, and not null, before the activity starts.
	 */
	public static String loadUrl;
	public static int showLoadingImg;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		webView = new WebView(this);
		root.addView(webView);
		final View loading;
		if (showLoadingImg != 0) {
			ImageView image = new ImageView(this);
			image.setImageResource(showLoadingImg);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			loading = image;
		} else {
			loading = new ProgressBar(this);
		}
		root.addView(loading);
		setContentView(root);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps link navigation inside this
				// WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading.setVisibility(View.GONE);
			}
		});
		// A value starting with "http" is used as is; anything else is appended to
		// HttpBase.SERVER.
		webView.loadUrl(loadUrl.startsWith("http") ? loadUrl : HttpBase.SERVER + loadUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous page while there is one. Only then does the activity handle
		// the key normally and close.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
