package com.dralevia.faxi.utils;

import android.content.Context;

import com.dralevia.faxi.BuildConfig;
import com.dralevia.faxi.model.Endpoint;
import com.dralevia.faxi.model.entities.Platform;

/**
 * Build switches, service keys and the server pages that depend on the chosen platform.
 */
public class Constants {

    public static final String LOKALISE_SDK_KEY = "<LOKALISE_SDK_KEY>";
    public static final String LOKALISE_PROJECT_ID = "<LOKALISE_PROJECT_ID>";
    public static final String instabugKey = "<INSTABUG_KEY>";
    public static final String mapsV2key = "<MAPS_V2_KEY>";

    public static final boolean IS_FAXI_BUILD = "faxi".equals(BuildConfig.FLAVOR);
    public static final boolean IS_KINTO_BUILD = "kinto".equals(BuildConfig.FLAVOR);

    public static final boolean IS_DARK_MODE_ENABLED = true;
    /**
     * On: the tracking service asks Play services for activity updates, and each trax carries the
     * activity mode they report.
     */
    public static final boolean IS_ACTIVITY_RECOGNITION_ENABLED = true;

    /**
     * Not final: the developer options (PlatformConfigurationDialog) toggle these at runtime.
     * With the selectors on, onboarding shows the platform (country) spinner for sign up and log
     * in; SHOW_ALL_PLATFORMS also lists platforms of other services and asks the server for the
     * dev list. Log in goes without it by default: the verify screen (opened again by the
     * activation link) hides the spinner, and its Continue logs in.
     */
    public static boolean SIGNUP_PLATFORM_SELECTOR = true;
    public static boolean LOGIN_PLATFORM_SELECTOR = false;
    public static boolean SHOW_ALL_PLATFORMS = false;

    public static String getFAQURL(Context context, Platform platform) {
        return getBaseUrl(context, platform) + "/" + Endpoint.Faq.getLangUrl();
    }

    public static String getTermsAndConditionsURL(Context context, Platform platform) {
        return getBaseUrl(context, platform) + "/" + Endpoint.TermsConditionsMobileNew.getLangUrl();
    }

    public static String getPrivacyPolicyURL(Context context, Platform platform) {
        return getBaseUrl(context, platform) + "/" + Endpoint.PrivacyPolicyMobileNew.getLangUrl();
    }

    /**
     * A platform's url is a host without scheme; without a platform the selected server is used.
     */
    private static String getBaseUrl(Context context, Platform platform) {
        if (platform != null) {
            return "https://" + platform.getUrl();
        }
        return StaticConstants.getServer(context);
    }
}
