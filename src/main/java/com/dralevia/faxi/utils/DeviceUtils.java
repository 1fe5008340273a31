/*
 * Answers one-off questions about the device for the rest of the app: whether runtime permissions
 * are granted, whether location, Bluetooth, NFC, networks, mobile data, dark mode and
 * notifications are on, and short battery and screen texts for traces. Each check reads system
 * services or settings fresh on every call and keeps no state. Permission requests only start the
 * system dialog; the answer arrives later at the activity under code 1 for location and Bluetooth,
 * or code 2 for storage. A missing system service or adapter reads as false or "N/A".
 */
package com.dralevia.faxi.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Device state and runtime permission checks. Hardware that the device lacks reads as disabled.
 */
public class DeviceUtils {

    /**
     * NavigationActivity.onRequestPermissionsResult handles the location answer under this code.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    /**
     * Request code of the storage dialog; it differs from 1 so the activity can tell the two
     * answers apart.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2;

    /**
     * isGranted needs both, so a user who grants only approximate location reads as not granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Runtime Bluetooth permissions exist from Android 12; before that they are granted at install.
     */
    private static String[] getBluetoothPermissions() {
        // From Android 12 (API 31), Bluetooth is split into scan, connect and advertise
        // permissions that are granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        // A new array on every call, so a caller may change it freely.
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    }

    /**
     * All or nothing: returns false at the first permission not granted, and true for an empty
     * array.
     */
    private static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Activity activity) {
        // Checks location only; Bluetooth has its own check in checkBluetoothPermission.
        return checkLocationPermission(activity);
    }

    public static boolean checkLocationPermission(Context context) {
        return isGranted(context, LOCATION_PERMISSIONS);
    }

    public static boolean checkBluetoothPermission(Context context) {
        return isGranted(context, getBluetoothPermissions());
    }

    /**
     * Asks for location first, so grantResults[0] of request code 1 is the location answer, then
     * for the Android 12 Bluetooth permissions.
     */
    public static void askForPermissions(Activity activity) {
        // Copied into an ArrayList because Arrays.asList alone is fixed-size and addAll on it
        // would throw.
        List<String> permissions = new ArrayList<>(Arrays.asList(LOCATION_PERMISSIONS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android 12 the Bluetooth permissions are install-time, so nothing is added.
            permissions.addAll(Arrays.asList(getBluetoothPermissions()));
        }
        // A single request for all of them; results come back in this array's order, location
        // first.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_LOCATION_PERMISSIONS);
    }

    public static void checkAndRequestLocationPermissions(Activity activity) {
        // Requests only when the permission is missing; when it is already granted, no callback
        // arrives.
        if (!checkLocationPermission(activity)) {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
        }
    }

    /**
     * The log file lives on external storage (see Logger).
     */
    public static void checkStoragePermission(Activity activity) {
        // Asks under code 2 only when the permission is not granted; otherwise nothing happens.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS provider only, so network-based location can be on while this is false.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The device location setting as a whole, whichever providers it uses.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat chooses the right check for each API level.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBLESupported(Context context) {
        // Tells only whether the hardware supports BLE, not whether Bluetooth is switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBLEAdvertisementSupported() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, meaning no Bluetooth, reads as not supported.
        return adapter != null && adapter.isMultipleAdvertisementSupported();
    }

    public static boolean isNfcCapable(Context context) {
        // A device whose NFC is switched off still returns true here.
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        // True only while the default network is Wi-Fi and connected.
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean is3GConnected(Context context) {
        // Same check for the cellular type; while Wi-Fi is the active network this is false even
        // with mobile data on.
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActiveNetworkOfType(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network, for example in flight
        // mode.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
    }

    /**
     * The mobile data switch, the same "mobile_data" setting NavigationActivity observes.
     */
    public static boolean is3GEnabled(Context context) {
        // Read with a default of 1, so a device without this setting reads as enabled; any other
        // stored value, such as 0, reads as off.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * For the trace: the switch of a single SIM device, "dualSim" otherwise.
     */
    public static String is3GEnabledString(Context context) {
        // On a device with more than one slot, the switch value is not reported and the trace gets
        // the fixed text instead.
        if (isDualSim(context)) {
            return "dualSim";
        }
        return String.valueOf(is3GEnabled(context));
    }

    public static boolean isDualSim(Context context) {
        // getPhoneCount needs API 23, so older devices are taken as single SIM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getPhoneCount counts slots, so a two-slot phone holding one SIM still counts as dual
        // SIM.
        return telephonyManager != null && telephonyManager.getPhoneCount() > 1;
    }

    public static boolean isTelephonySupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isDarkModeEnabled(Context context) {
        // Masks the night bits out of uiMode; UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO both
        // count as not dark.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean areNotificationsEnabled(Context context) {
        // The app-wide switch only; a single blocked channel does not make this false.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * For example "85%, charging:false, powerSave:false".
     */
    public static String getBatteryInfo(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (batteryManager == null || powerManager == null) {
            return "N/A";
        }
        // Remaining capacity as a percentage, for example 85.
        int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // isCharging needs API 23, so older devices always report false.
        boolean charging = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && batteryManager.isCharging();
        // Locale.ROOT keeps the number format the same in any app locale, and %% prints a literal
        // percent sign. For example, level 85 while charging without power saver gives "85%,
        // charging:true, powerSave:false".
        return String.format(Locale.ROOT, "%d%%, charging:%b, powerSave:%b", level, charging, powerManager.isPowerSaveMode());
    }

    /**
     * "ON" while the screen is interactive, "OFF" otherwise.
     */
    public static String getDisplayState(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return "N/A";
        }
        // The screen counts as ON only while the device is interactive.
        return powerManager.isInteractive() ? "ON" : "OFF";
    }
}
