/*
 * Sends this device's push registration to the server's device registration endpoint. Construction
 * gathers the registration id (given, or else read from default shared preferences), the session
 * id, the Android ID and fixed version values. register() then adds current location, Bluetooth
 * and data-connection status and posts everything as string fields. Nothing is sent unless both a
 * session id and a registration id are present.
 */
package com.dralevia.faxi.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.HashMap;
import java.util.Map;

public class DeviceRegistration {

    private static final String TAG = "DeviceRegistration";
    private static final String API_DEVICE_REGISTRATION = "/api/session/devicereg";

    // tags used in the JSON
    private static final String TAG_DEVICE_ID = "deviceid";
    private static final String TAG_REGID = "regid";
    private static final String TAG_APPVERSION = "appVersion";
    private static final String TAG_APPBUILDNUMBER = "appBuildNumber";
    private static final String TAG_GPS_ENABLED = "status_gps";
    private static final String TAG_BT_ENABLED = "status_bt";
    private static final String TAG_GPS_PERMISSION = "permission_gps";
    private static final String TAG_BT_PERMISSION = "permission_bt";
    private static final String TAG_DATA_ENABLED = "status_network";
    private static final String TAG_LIMITED_SESSION = "logansrun";
    private static final String TAG_TYPE = "type";

    private static final String TAG_TYPE_A = "A"; // android

    /**
     * Sent as the logansrun field in decimal form, "7200".
     */
    private static final long LOGANSRUN_TIMEOUT = 2 * 60 * 60; // 2hr in sec

    private String deviceId;
    private String regid;
    private String sid;
    private String appVersion;
    private String appBuildNumber;
    private Context context;

    /**
     * Stores the given id before fillData runs, because fillData only reads the stored id when
     * regid is still null; a null freshRegId therefore falls back to preferences.
     */
    public DeviceRegistration(Context c, String freshRegId) {
        context = c;
        regid = freshRegId;
        fillData();
    }

    public DeviceRegistration(Context c) {
        context = c;
        fillData();
    }

    private void fillData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (regid == null) {
            // for non fcm-refresh we can get the new data from shared prefs
            regid = sp.getString("registration_id", "");
        }
        sid = UserHelper.getSid();
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        appVersion = "5.1";
        appBuildNumber = String.valueOf(116);
    }

    public void register() {

        // Do not register without a session ID or a registration ID
        if (sid == null || sid.equals("") || regid == null || regid.isEmpty()) {
            // Returns silently; nothing is posted and nothing is logged.
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put(TAG_TYPE, TAG_TYPE_A);
        params.put(TAG_DEVICE_ID, deviceId);
        params.put(TAG_REGID, regid);
        params.put(TAG_APPVERSION, appVersion);
        params.put(TAG_APPBUILDNUMBER, appBuildNumber);
        // The four Y/N flags reflect device state at the moment register() runs, not at
        // construction.
        params.put(TAG_GPS_ENABLED, (DeviceUtils.isLocationServiceEnabled(context)) ? "Y" : "N");
        params.put(TAG_BT_ENABLED, (DeviceUtils.isBluetoothEnabled()) ? "Y" : "N");
        params.put(TAG_GPS_PERMISSION, (DeviceUtils.checkLocationPermission(context)) ? "Y" : "N");
        params.put(TAG_BT_PERMISSION, (DeviceUtils.checkBluetoothPermission(context)) ? "Y" : "N");

        params.put(TAG_LIMITED_SESSION, Long.toString(LOGANSRUN_TIMEOUT));

        // D when dual SIM regardless of 3G state, otherwise N when 3G is off and Y when it is on;
        // e.g. a single SIM with 3G on gives Y.
        String dataConn = DeviceUtils.isDualSim(context) ? "D" : (!DeviceUtils.is3GEnabled(context) ? "N" : "Y");
        params.put(TAG_DATA_ENABLED, dataConn);

        String url = StaticConstants.getServer(context) + API_DEVICE_REGISTRATION;

        Logger.debug(TAG, "Registering...");
        NetworkController.getInstance().genericPostJsonRequest(url, params, null);
    }

}
