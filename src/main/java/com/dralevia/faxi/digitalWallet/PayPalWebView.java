/*
 * Opens a PayPal payment page for a wallet top-up by POSTing a hosted-button form in a web view,
 * then reports back to the caller with an activity result. onCreate builds the form from a string
 * resource, the server URL, the intent's key and currency, and the user id plus session id. It
 * chooses sandbox or live PayPal from the server name. The web view client watches the redirects:
 * once PayPal sends the browser back to the site, finishWithResult returns OK or CANCELED and
 * closes the activity. Back and the toolbar home button also finish with CANCELED.
 */
package com.dralevia.faxi.digitalWallet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.model.ui.FaxiWebView;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.StaticConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class PayPalWebView extends LokaliseActivity {
	CookieManager cookieManager = CookieManager.getInstance();
	SwipeRefreshLayout refreshLayout;
	FaxiWebView webView;
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			if (refreshLayout != null) {
				if (!refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(true);
				}
			}
			// PayPal redirects back to our own site when the payment is done or cancelled
			if (url.contains("ridely.example")) {
				if (url.contains("rst=cncl")) {
					finishWithResult(RESULT_CANCELED, "");
				} else {
					finishWithResult(RESULT_OK, "");
				}
			} else {
				super.onPageStarted(view, url, bitmap);
			}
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

	protected void onCreate(Bundle savedInstances){
		super.onCreate(savedInstances);
		setContentView(R.layout.dw_webview);
		refreshLayout = findViewById(R.id.dw_webview_refresh);
		refreshLayout.setOnRefreshListener(() -> {
			webView.reload();
		});
		webView = findViewById(R.id.dw_webview);
		webView.init(this);
		webView.setWebViewClient(webViewClient);
		// Cookies, including those for file-scheme URLs, are turned on before the PayPal form is
		// posted.
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);

		// variables for the form elements
		String paypalName = getResources().getStringArray(R.array.dwd_titles)[2];
		String url = StaticConstants.getServer(this.getApplicationContext());
		// notify_url receives the payment notification, while the cancel and return redirects both
		// lead to the server's account page.
		String paypalNotifyUrl = url+"/api/ipn";
		String paypalCancelUrl = url+"/account.php";
		String paypalReturnUrl = url+"/account.php";
		String paypalKey = getIntent().getStringExtra(DigitalWalletActivity.EXTRA_PAYPAL_KEY);

		// URL Encoding
		String postData = "";
		try{
			postData += "on0=" + URLEncoder.encode(paypalName, "UTF-8");
			postData += "&notify_url=" + URLEncoder.encode(paypalNotifyUrl, "UTF-8");
			postData += "&cancel_return=" + URLEncoder.encode(paypalCancelUrl, "UTF-8");
			postData += "&return=" + URLEncoder.encode(paypalReturnUrl, "UTF-8");
			postData += "&os0=" + URLEncoder.encode(paypalKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			MessageDialog.buildDialog(this.getApplicationContext(),
				this.getString(R.string.Error),
				this.getString(R.string.dw_msg_error_general));
			return;
		}

		// URL variables
		String hostedButtonId;

		String server = StaticConstants.getServer(this.getApplicationContext());
		// pick the button for the currency and environment
		if (getIntent().getStringExtra(DigitalWalletActivity.EXTRA_CURRENCY).equals("GBP")) {
			postData += "&currency_code=GBP";
			if (server.contains("dev.")){
				hostedButtonId = "DEV_GBP_BUTTON_ID";
			} else if (server.contains("staging.")) {
				hostedButtonId = "STAGING_GBP_BUTTON_ID";
			} else {
				hostedButtonId = "LIVE_GBP_BUTTON_ID";
			}
		} else {
			postData += "&currency_code=EUR";
			if(server.contains("dev.")) {
				hostedButtonId = "DEV_EUR_BUTTON_ID";
			} else if (server.contains("staging.")) {
				hostedButtonId = "STAGING_EUR_BUTTON_ID";
			} else {
				hostedButtonId = "LIVE_EUR_BUTTON_ID";
			}
		}
		postData += "&hosted_button_id="+hostedButtonId;

		String paypal;
		// Only dev servers use the PayPal sandbox; staging posts to the live endpoint.
		if (server.contains("dev.")) {
			paypal = "https://www.sandbox.paypal.com/cgi-bin/webscr";
		} else {
			paypal = "https://www.paypal.com/cgi-bin/webscr";
		}

		postData += "&cmd=_s-xclick";
		String userID;
		// Without a user, the method returns before posting, so no page loads.
		try {
			userID = Objects.requireNonNull(UserHelper.getUser()).getId();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return;
		}
		// custom carries the user id and the session id joined by a hyphen.
		postData += "&custom="+userID+"-"+ UserHelper.getSid();

		Logger.error("PAYPAL WEB VIEW\nUrl: " + paypal);
		// The form goes out as a URL-encoded POST body, so the PayPal page opens already filled
		// in.
		webView.postUrl(paypal, postData.getBytes());
	}

	@Override
	protected void onResume () {
		super.onResume();
		FirebaseScreenHit.trackPayPalWebView(this);
	}

	@Override
	public void onBackPressed(){
		// Sets CANCELED and finishes before super runs.
		finishWithResult(RESULT_CANCELED, "Back pressed");
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId() == android.R.id.home) {
			finishWithResult(RESULT_CANCELED, "Back pressed");
		}
		// Returns true for every item, so other menu items are consumed with no action.
		return true;
	}

	private void finishWithResult(int resultCode, String message){
		Intent intent = new Intent();
		// An empty message sets the result without a data intent, so the caller receives null
		// data.
		if(!message.isEmpty()){
			intent.putExtra("Message", message);
			setResult(resultCode, intent);
		} else{
			setResult(resultCode);
		}
		webView.destroy();
		finish();
	}
}
