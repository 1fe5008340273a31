/*
 * Loads the URL given in EXTRA_URL into a FaxiWebView and ties the pull-to-refresh spinner to page
 * loads: a page starting shows it, a page finishing hides it, and pulling down reloads the current
 * page.
 */
package com.dralevia.faxi.digitalWallet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.ui.FaxiWebView;
import com.dralevia.faxi.navigation.LokaliseActivity;

public class GenericWebView extends LokaliseActivity {
	public static final String EXTRA_URL = "com.dralevia.faxi.digitalWallet.EXTRA_URL";
	FaxiWebView webView;
	SwipeRefreshLayout refreshLayout;
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			// The spinner is switched only when its state differs, so redirects that start several
			// pages in a row leave it showing.
			if (refreshLayout != null) {
				if (!refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(true);
				}
			}
			super.onPageStarted(view, url, bitmap);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (refreshLayout != null) {
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}
			super.onPageFinished(view, url);
		}
	};

	protected void onCreate (Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.dw_webview);
		refreshLayout = findViewById(R.id.dw_webview_refresh);
		// The listener reads webView only when pulled, which happens after onCreate has assigned
		// it below.
		refreshLayout.setOnRefreshListener(() -> {
			webView.reload();
		});
		webView = findViewById(R.id.dw_webview);
		webView.init(this);
		webView.setWebViewClient(webViewClient);
		String url = getIntent().getStringExtra(EXTRA_URL);
		webView.loadUrl(url);
	}
}
