/*
 * Shows a card payment page in a WebView and reports how it ended back to the calling activity.
 * onCreate reads amount, currency and a pipe-separated token from the launching Intent, builds a
 * form body with the test or production PSPID, and posts it with OkHttp in the background; the
 * returned HTML is then loaded into the WebView on the main thread. The WebViewClient checks each
 * page start and finishes with RESULT_CANCELED on a cancel page or RESULT_OK once the app's own
 * domain is reached. Back, up and request failures also end through finishWithResult.
 */
package com.dralevia.faxi.digitalWallet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.ui.FaxiWebView;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.StaticConstants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class BarclaycardWebView extends LokaliseActivity {

    String epdq;
    int amount;
    String errorMessage = "";
    String currency;
    String pspid;
    SwipeRefreshLayout refreshLayout;
    FaxiWebView webView;
    String postData;
    String barclayUrl;

    private static final String BARCLAYCARD_URL_TEST = "https://mdepayments.epdq.co.uk/ncol/test/orderstandard.asp";
    private static final String BARCLAYCARD_URL_TEST_CANCEL = "https://mdepayments.epdq.co.uk/ncol/test/Order_Cancel.asp";
    private static final String BARCLAYCARD_URL_PROD = "https://payments.epdq.co.uk/ncol/prod/orderstandard.asp";
    private static final String BARCLAYCARD_URL_PROD_CANCEL = "https://payments.epdq.co.uk/ncol/prod/Order_Cancel.asp";

    CookieManager cookieManager = CookieManager.getInstance();
    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The pull-to-refresh spinner doubles as the loading indicator: it is switched on at
            // each page start and off again in onPageFinished.
            if (refreshLayout != null && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            // Only an exact match to either cancel URL cancels; any other page of the payment site
            // loads as usual.
            if (url.equals(BARCLAYCARD_URL_PROD_CANCEL) || url.equals(BARCLAYCARD_URL_TEST_CANCEL)) {
                finishWithResult(RESULT_CANCELED, "Canceled by user");
            } else if (isFaxiHost(url)) {
                finishWithResult(RESULT_OK, "");
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPageFinished(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dw_webview);

        refreshLayout = findViewById(R.id.dw_webview_refresh);
        refreshLayout.setOnRefreshListener(() -> {
            webView.reload();
        });
        webView = findViewById(R.id.dw_webview);
        webView.init(this);
        webView.setWebViewClient(webViewClient);

        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        amount = getIntent().getIntExtra("com.dralevia.faxi.digitalWallet.EXTRA_AMOUNT", 0);
        currency = getIntent().getStringExtra("com.dralevia.faxi.digitalWallet.EXTRA_CURRENCY");
        epdq = getIntent().getStringExtra("com.dralevia.faxi.digitalWallet.EXTRA_EPDQ");
        String complus = "", orderId = "", shaSign = "";

        boolean shouldProceed = false;

        // requireNonNull throws when no organisation is selected, which leaves shouldProceed false
        // so no payment request is sent.
        try {
            Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId();
            shouldProceed = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("DIGITAL WALLET: Failed to retrieve organisation or session id\n" +
                    "UserHelper.getSelectedOrganisation().getId() returned null", e);
            errorMessage = e.getMessage();
        }

        if (shouldProceed) {
            // EPDQ extra has the form SHASIGN|ORDERID|COMPLUS
            epdq = epdq.replace('|', '/');
            complus = epdq.split("/")[2];
            orderId = epdq.split("/")[1];
            shaSign = epdq.split("/")[0];

            String server = StaticConstants.getServer(this);
            // Any server name containing "dev." selects the test PSPID and test page; every other
            // server goes to production.
            if (server.contains("dev.")) {
                pspid = StaticConstants.getBarclayCardPSPID(false, currency);
                barclayUrl = BARCLAYCARD_URL_TEST;
            } else {
                pspid = StaticConstants.getBarclayCardPSPID(true, currency);
                barclayUrl = BARCLAYCARD_URL_PROD;
            }

            // AMOUNT is sent in hundredths of the currency unit: an amount of 25 becomes
            // AMOUNT=2500.
            postData = "AMOUNT=" + (amount * 100)
                    + "&CURRENCY=" + currency
                    + "&COMPLUS=" + complus
                    + "&LANGUAGE=en_US"
                    + "&ORDERID=" + orderId
                    + "&PSPID=" + pspid
                    + "&SHASIGN=" + shaSign;

            Logger.error(postData);

            postURL(barclayUrl, postData);
        }

        // A non-empty message ends the activity with result code 2 instead of waiting for the
        // page.
        if (!errorMessage.isEmpty()) {
            // result code 2: payment exception
            finishWithResult(2, errorMessage);
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	FirebaseScreenHit.trackBarclaycardWebView(this);
	}

    /**
     * The result is set before super.onBackPressed, so the caller receives RESULT_CANCELED with
     * the message.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(RESULT_CANCELED, "Back pressed");
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled, not just the up button.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(RESULT_CANCELED, "Back pressed");
        }
        return true;
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match case-insensitive whatever the device language;
     * the leading dot in endsWith accepts subdomains but rejects a host that only ends with the
     * same letters. A URL without a host returns false.
     */
    private static boolean isFaxiHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("faxi.co.uk") || host.endsWith(".faxi.co.uk");
    }

    /**
     * An empty message returns no data Intent; a non-empty one travels in the "Message" extra. The
     * WebView is destroyed here, so nothing may use it after this call.
     */
    private void finishWithResult(int resultCode, String message) {
        Intent data = new Intent();
        if (!message.isEmpty()) {
            data.putExtra("Message", message);
            setResult(resultCode, data);
        } else {
            setResult(resultCode);
        }
        webView.destroy();
        finish();
    }

    protected void postURL(final String url, String postData) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData))
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        // enqueue runs these callbacks on an OkHttp worker thread, which is why each WebView call
        // is posted to the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.error("DIGITAL WALLET: OkHttpClient failure.", e);
                errorMessage = String.valueOf(e.getMessage());
                // result code 2: payment exception, given back on the main thread
                webView.post(() -> finishWithResult(2, errorMessage));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body;
                try {
                    // A null body is loaded as an empty page rather than ending the activity.
                    body = Objects.requireNonNull(response.body()).string();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Logger.error("DIGITAL WALLET: Failed to retrieve response body.", e);
                    body = "";
                }
                final String responseString = body;
                webView.post(() -> {
                    webView.clearCache(true);
                    // Using the posted URL as base lets relative links and form actions in the
                    // returned HTML resolve against the payment site.
                    webView.loadDataWithBaseURL(url, responseString, "text/html", "utf-8", null);
                });
            }
        });
    }
}
