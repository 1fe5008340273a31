package com.dralevia.faxi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.vodacom.VodacomUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature switches that follow the selected server and platform, and the GPS tracking settings.
 */
public class ConfigurationUtils {

    private static final String TAG = "ConfigurationUtils";

    /**
     * Service key of this app's platforms.
     */
    private static final String SERVICE = "Faxi";

    /**
     * Position stored by SelectServerDialog and StaticConstants.updateSelectedServer for the
     * production server; it is also the position used when nothing is stored yet.
     */
    private static final int PROD_SERVER_POSITION = 2;

    /**
     * Vodacom payments exist only on the South African platform.
     */
    private static final String VODACOM_COUNTRY = "ZA";

    /**
     * True while the production server is selected. Dev, staging and custom servers enable the
     * developer options and keep analytics and remote logging off.
     */
    public static boolean isProdOnly(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(StaticConstants.SelectServer_Prefs, Context.MODE_PRIVATE);
        return preferences.getInt(StaticConstants.server_selected, PROD_SERVER_POSITION) == PROD_SERVER_POSITION;
    }

    /**
     * Decided by the country of the user's platform; false while no user or platform is stored.
     */
    public static boolean isVodacomEnabled() {
        Platform platform = UserHelper.getSelectedPlatform();
        return platform != null && VODACOM_COUNTRY.equalsIgnoreCase(platform.getCountry());
    }

    public static boolean isVodacomAccountLinked(Context context) {
        return VodacomUtils.getVodacomAccountLinkedFromSecureStorage(context);
    }

    /**
     * The Faxi build always has the digital wallet; other builds only where Vodacom pays the
     * contributions.
     */
    public static boolean isWalletEnabled() {
        return Constants.IS_FAXI_BUILD || isVodacomEnabled();
    }

    /**
     * 1 = distance based tracking, 2 = frequency based tracking.
     */
    public static int getGPSTrackingType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(StaticConstants.GPS_TRACKING_PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(StaticConstants.GPS_TRACKING_TYPE, StaticConstants.GPS_TRACKING_DISTANCE);
    }

    /**
     * Metres for distance tracking, seconds for frequency tracking. The default follows the type.
     */
    public static int getGPSTrackingValue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(StaticConstants.GPS_TRACKING_PREFS, Context.MODE_PRIVATE);
        int defaultValue = getGPSTrackingType(context) == StaticConstants.GPS_TRACKING_DISTANCE
                ? StaticConstants.DEFAULT_GPS_TRACKING_DISTANCE
                : StaticConstants.DEFAULT_GPS_TRACKING_FREQUENCY;
        return preferences.getInt(StaticConstants.GPS_TRACKING_VALUE, defaultValue);
    }

    public static void updateGPSConfiguration(Context context, int type, int value) {
        SharedPreferences preferences = context.getSharedPreferences(StaticConstants.GPS_TRACKING_PREFS, Context.MODE_PRIVATE);
        preferences.edit()
                .putInt(StaticConstants.GPS_TRACKING_TYPE, type)
                .putInt(StaticConstants.GPS_TRACKING_VALUE, value)
                .apply();
        Logger.debug(TAG, "GPS configuration updated, type: " + type + ", value: " + value);
    }

    /**
     * Keeps only the platforms of this app's service.
     */
    public static List<Platform> getPlaformsPerService(List<Platform> platforms) {
        List<Platform> result = new ArrayList<>();
        for (Platform platform : platforms) {
            if (SERVICE.equals(platform.getService())) {
                result.add(platform);
            }
        }
        return result;
    }
}
