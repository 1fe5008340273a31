/*
 * Gathers the app's shared constants: request and notification ids, SharedPreferences file names
 * and keys, tags, consent codes and UUID strings. It also holds a few helpers. One picks a payment
 * PSPID by currency and mode. Two read and store the selected server in the SelectServer_Prefs
 * file. Another builds a WebView-style user agent from the device's release, model and parsed
 * build number.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dralevia.faxi.log.Logger;

public class StaticConstants {

    /**
     * These are private, and the only code that reads them is the PSPID method below.
     */
    private static final String BARCLAY_LIVE_PSPID_GBP = "YOUR_LIVE_PSPID_GBP";
    private static final String BARCLAY_TEST_PSPID_GBP = "YOUR_TEST_PSPID_GBP";
    private static final String BARCLAY_LIVE_PSPID_EUR = "YOUR_LIVE_PSPID_EUR";

    public static final int STOP_JOURNEY_INTENT_ID = 888;
    public static final int CHOSE_DIRECTION_INTENT_ID = 55;
    public static final int CARPOOL_SELECT_INTENT_ID = 66;
    public static final int RECORD_JOURNEY_INTENT_ID = 88;
    public static final int ID_NOTIFICATION_QRCODE = 410;
    public static final int ID_NOTIFICATION_CARPARK_FULL = 411;

    public static final String TICKET_INTENT = "TICKET_INTENT";
    public static final String SID = "session";

    public static final String GPS_TRACKING_PREFS = "GPS_TRACKING_PREFS";
    public static final String GPS_TRACKING_VALUE = "GPS_TRACKING_VALUE";
    public static final String GPS_TRACKING_TYPE= "GPS_TRACKING_TYPE";

    public static final int GPS_TRACKING_DISTANCE = 1;
    public static final int GPS_TRACKING_FREQUENCY = 2;

    public static final int DEFAULT_GPS_TRACKING_DISTANCE = 100;
    public static final int DEFAULT_GPS_TRACKING_FREQUENCY= 5;

    /**
     * The value 7200 seconds is two hours, and it is kept as a String rather than a number.
     */
    public static final String SESSION_LIMIT_IN_SECONDS = "7200";

    public static final String PnR_prefs = "ParkNRide_prefs";

    public static final String PnR_reminder = "PnR_reminder";

    public static final String Connections_Prefs = "Connections_Prefs";

    public static final String JOURNEYS_TAG = "CARPOOLSCHEDULE";
    public static final String OFFERS_TAG = "FAXIOFFERS";
    public static final String USER_PROFILE_TAG = "USERPROFILE";
    public static final String TAC_DIALOG_TAG = "TACDIALOG";
    public static final String COMMUNITY_JOIN_CREATE_COMMUNITY_DIALOG_TAG = "COMMUNITYJOINCREATECOMMUNITYDIALOG_TAG";

    /**
     * The expression 60 * 60 evaluates to 3600.
     */
    public static final int ACCOUT_REFRESH_TIME = 60 * 60;

    public static final String VODACOM_PREFS = "VODACOM_PREFS";
    public static final String show_top_up = "show_top_up";
    public static final String server_selected = "server_selected";
    public static final String show_vodacom_tutorial = "show_vodacome_tutorial";
    public static final String office_direction = "office_direction";
    public static final String SHARED_PREF_TRANSPORT_MODE = "SHARED_PREF_TRANSPORT_MODE";
    public static final String SHARED_PREF_AUTO_ACCEPT = "SHARED_PREF_AUTO_ACCEPT";
    public static final String SHARED_PREF_CONTRIBUTION = "SHARED_PREF_CONTRIBUTION";

    public static final String SHARED_PREF_OID = "SHARED_PREF_OID";

    public static final String ACTIVATION_CODE = "activation_code";
    public static final String should_show_pay_dialog = "should_show_pay_dialog";

    public static final String Profile_picture_prefs = "Profile_picture_prefs";
    public static final String Car_picture_prefs = "Car_picture_prefs";

    public static final String DiscoveryMap_Prefs = "DiscoveryMap_Prefs";

    public static final String Journey_info_shared_prefs = "Journey_info_shared_prefs";

    public static final String Reminder_Prefs = "Reminder_Prefs";

    public static final String Travel_times_dialog_prefs = "Travel_times_dialog_prefs";

    public static final String IMAGE_NAME_LOGO = "LOGO";

    /**
     * Consent types are identified by these short codes rather than by their constant names.
     */
    public static final String CONSENT_PERSONAL_DATA_PROCESSING ="per";
    public static final String CONSENT_PRIVACY_POLICY ="prp";
    public static final String CONSENT_TERMS_AND_CONDITIONS ="t&c";

    public static final String MESSAGES_TAG = "MESSAGES";

    public static final String PROPERTY_APP_VERSION = "appVersion";
    public final static String PROPERTY_PLAYSERVICES = "playservices";
    public final static String PROPERTY_REG_ID = "registration_id";

    public static final String current_server = "current_server";

    /**
     * These are mutable, process-wide flags that nothing here saves. BLE_OLNY starts false
     * explicitly, and NEARBY_OLNY starts false through Java's default for a boolean.
     */
    public static boolean BLE_OLNY = false;
    public static boolean NEARBY_OLNY;
    public static final String POCS_UUID_SERVICE = "b206ee5d-17ee-40c1-92ba-462a038a33d2";
    public static final String POCS_UUID_CHARACTERISTIC = "e338081d-f1e7-499d-b8a7-2e54c51356d8";
    public static final String UUID_PROXIMITY_SERVICE = "7F950CDA-8D6C-11EA-BC55-0242AC130000";
    public static final String UUID_PROXIMITY_CHARACTERISTIC = "7F950CDA-8D6C-11EA-BC55-0242AC130001";
    public static final String UUID_PROXIMITY_WRITE_CHARACTERISTIC = "7F950CDA-8D6C-11EA-BC55-0242AC130002";
    //walker and cyclist arrival time set at 3 minutes for both walkers and cyclists, equals 180's seconds
    public static  int WalkerAndCyclistArrivalTime = 3;
    public static final String UUID_NEARBY_DRIVER = "nearby-driver";
    public static final String UUID_NEARBY_PASSENGER = "nearby-passenger";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String TOKEN_RECEIVED = "received_token";


    /**
     * This is not final, unlike most constants here, so any code can reassign it at runtime.
     */
    public static String Welcome_Prefs = "Welcome_Prefs";

    public static final String Rating_prefs = "Rating_prefs";
    public static final String Rating_app_day = "Day";
    public static final String Rating_app_month = "Month";

    /**
     * This base address and the others below that are not final can be reassigned at runtime, and
     * every later reader then sees the new value.
     */
    public static String directionAPIUrl = "https://maps.googleapis.com/maps/api/directions/";

    public static final String Rating_app_starts = "App_starts";
    public static final String Rating_app_enabled = "Rating_enabled";
    public static String geoCoderAPIUrl = "https://maps.googleapis.com/maps/api/geocode/";
    public static String directionObject = "direction";
    public static final String OFFERS_URL = "https://quote.insurethebox.com/";
    public static final String DISCOVERY_MAP_TAG = "DISCOVERYMAP";
    public static  String vodacom_url = "https://www.vodacombusiness.co.za/business/solutions/financial-services/accept-payments";
  public   static String Notification_essential_prefs = "Essential_notifications_only";

    /**
     * Return the PSPID required for Barclay card authorisation
     * @param live true if it's the instance URL is in live mode or not
     * @param currency currency code of the payment
     * @return the appropriate PSPID string
     */
    public static String getBarclayCardPSPID(boolean live, String currency) {

        // The currency is matched ignoring case, so "gbp" also selects the GBP ids. A null
        // currency throws a NullPointerException here.
        if(currency.equalsIgnoreCase("GBP")){
            // For GBP only, the live flag chooses between the live and the test id.
            if (live) {
                return BARCLAY_LIVE_PSPID_GBP;
            }
            return BARCLAY_TEST_PSPID_GBP;
        }else if(currency.equalsIgnoreCase("EUR")){
            return BARCLAY_LIVE_PSPID_EUR;
        }else{
            return BARCLAY_LIVE_PSPID_GBP;
        }
    }

    /**
    Parse out the OS build number
     */
    private static String getOSBuildNumber()
    {
        // The Build.FINGERPRINT string is cut down in three steps to the segment that follows the
        // release number.
        String osversion = android.os.Build.FINGERPRINT; //The fingerprint looks something like: "google/soju/crespo:2.2.2.2/FRG83/22496:user/release-keys"

        // The release plus a trailing slash marks where the build number begins inside the
        // fingerprint.
        String rls = "" + android.os.Build.VERSION.RELEASE + "/";

        try
        {
            osversion = osversion.substring(osversion.indexOf(rls)); //remove everything up to release number
            osversion = osversion.replace(rls, ""); //remove the release number
            osversion = osversion.substring(0, osversion.indexOf("/")); //remove everything after build number
        }
        catch (Exception e)
        {
            // If a step throws, the method returns whatever the earlier steps left. For example,
            // when the release is not found in the fingerprint, substring(-1) throws and the whole
            // fingerprint is returned.
            Logger.error("Exception while parsing - " + e.getMessage());
        }

        return osversion;
    }

    public static String getServer(Context context){
        // The stored current_server value is returned if present. Otherwise the method returns the
        // default address, which is the same address that updateSelectedServer maps to index 2.
        SharedPreferences preferences = context.getSharedPreferences(SelectServer_Prefs, Context.MODE_PRIVATE);
        return preferences.getString(current_server, "https://service.example");
    }


    public static void updateSelectedServer(Context context, String username){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SelectServer_Prefs, Context.MODE_PRIVATE);
        // The address is mapped to an index: the three known addresses give 0, 1 and 2, and any
        // other string, including a custom one, gives 3.
        int server = 0;
        if(username.equals("https://dev.service.example")){
            server = 0;
        }else if(username.equals("https://staging.service.example")){
            server = 1;
        }else if(username.equals("https://service.example")){
            server = 2;
        }else{
            server = 3;
        }
        // The address and its index are written in two separate edits, and each is applied
        // asynchronously to the same preferences file.
        sharedPreferences.edit().putString(current_server,username).apply();
        sharedPreferences.edit().putInt(server_selected, server).apply();
        Logger.debug("Updating selected server to: "+username);
    }
    /**
     * Methods can use this constant even though it is declared below them, because the
     * forward-reference restriction applies only to initializers.
     */
    public static final String SelectServer_Prefs = "SelectServer_Prefs";

    public static String getUserAgentString(){
        // The Android release, the device model and the parsed build number are inserted into an
        // otherwise fixed browser user-agent string.
        return  "Mozilla/5.0 (Sample-And-web-view_v01; Android "+ Build.VERSION.RELEASE +"; "
                + Build.MODEL + " Build/" + getOSBuildNumber()
                + "; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
    }
}
