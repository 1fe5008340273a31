/*
 * WebView whose init must be called after construction to configure it. It enables JavaScript, DOM
 * storage, the database and app cache, sets a custom user agent, forces dark rendering under
 * device dark mode, and answers geolocation requests through a confirmation dialog.
 */
package com.dralevia.faxi.model.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.StaticConstants;

public class FaxiWebView extends WebView {

    public FaxiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context) {
        if (DeviceUtils.isDarkModeEnabled(context) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(super.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }
        super.getSettings().setBuiltInZoomControls(false);
        super.getSettings().setJavaScriptEnabled(true);
        super.getSettings().setUserAgentString(StaticConstants.getUserAgentString());
        super.getSettings().setAppCacheEnabled(true);
        super.getSettings().setDatabaseEnabled(true);
        super.getSettings().setDomStorageEnabled(true);
        // Geolocation permission data is kept in the app's private files directory.
        super.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every answer passes retain=false, so no decision is remembered and the dialog
                // appears on each request. Dismissing the dialog counts as a denial.
                new AlertDialog.Builder(getContext())
                        .setMessage(origin + " wants to use your location.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
            }
        });
    }
}
