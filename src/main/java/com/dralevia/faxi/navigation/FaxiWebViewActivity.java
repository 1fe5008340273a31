package com.dralevia.faxi.navigation;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.ui.FaxiWebView;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

/**
 * Shows the page given by the "URL" extra inside the app. "TITLE" is the toolbar title and "TYPE"
 * the analytics screen name; both may be missing.
 */
public class FaxiWebViewActivity extends LokaliseActivity {

    private static final String TAG = "FaxiWebViewActivity";

    private FaxiWebView webView;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faxi_web_view);

        String url = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("TITLE");
        type = getIntent().getStringExtra("TYPE");

        KintoToolbar toolbar = findViewById(R.id.faxi_web_view_toolbar);
        if (title != null) {
            toolbar.setTitle(title);
        }

        webView = findViewById(R.id.faxi_web_view);
        webView.init(this);
        // Links open inside this view instead of handing off to a browser.
        webView.setWebViewClient(new WebViewClient());

        Logger.debug(TAG, "Loading: " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackFaxiWebView(this, type);
    }

    /**
     * Back steps through the page history first and closes the screen only on the first page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
