/*
 * Static helpers shared across the app. They check network, running services and Play services
 * availability, convert "yyyy-MM-dd HH:mm:ss" and "HH:mm" strings between UTC and the device's
 * default zone, and validate input against server-supplied regexes. They also resolve labels and
 * error text (a string resource first, then a per-language map), render inflated layouts and
 * drawables to bitmaps for map pins, read per-weekday travel times and send local broadcasts. The
 * only shared mutable state is logArchive: uploadLogsToServer writes it just before starting the
 * upload, and getLogFileBytes reads it. prepareDirectionTimeText combines getTimeForCurrentDay and
 * getTimeAndDayOfWeekForNextDay to pick the next direction and time.
 */
package com.dralevia.faxi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.backgroundSync.AccountUtils;
import com.dralevia.faxi.discoveryMap.DiscoveryMapV2;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.Endpoint;
import com.dralevia.faxi.model.PassengerHelper;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.TicketToBuy;
import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.scheduler.Scheduler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Prefix that opens every trace string built by generatePNtrace, ahead of the caller's trace
     * text.
     */
    private static final String PLATFORM_NAME = "Android-v5.1";

    /**
     * Archive produced by the last successful uploadLogsToServer run; null until then, in which
     * case getLogFileBytes reads a fixed path in external storage instead. It is volatile so a
     * write on one thread is seen by a reader on another without locking.
     */
    private static volatile File logArchive;

    /**
     * Reports the device as connected as soon as the system lists any active network; the result
     * depends only on that entry being non-null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Compares fully qualified class names against every service the ActivityManager lists;
     * Integer.MAX_VALUE is passed so the list is not cut short before the match is found.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when Play services report SUCCESS, and mirrors that in the "playservices"
     * default preference.
     */
    public static boolean checkPlayServices(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The request code is handed back to the activity when the dialog resolves the
                // error.
                apiAvailability.getErrorDialog(activity, resultCode, StaticConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                // Only the user-resolvable branch records false. For an unsupported device the
                // preference keeps whatever value it held before, although the method still
                // returns false.
                prefs.edit().putBoolean("playservices", false).apply();
            } else {
                Logger.error("This device is not supported.");
            }
            return false;
        }
        prefs.edit().putBoolean("playservices", true).apply();
        return true;
    }

    /**
     * Rounds to one decimal first and then prints with two, so the second decimal is always zero:
     * 3.14159 becomes "3.1", is parsed back to 3.1 and printed as "3.10".
     */
    public static String formatTwoDecimals(Double d) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // Forcing '.' as separator lets Double.valueOf parse the intermediate string in locales
        // whose default separator is a comma.
        symbols.setDecimalSeparator('.');
        DecimalFormat oneDecimal = new DecimalFormat("0.0", symbols);
        DecimalFormat formatter = new DecimalFormat("0.00", symbols);
        return formatter.format(Double.valueOf(oneDecimal.format(d)));
    }

    /**
     * Keeps at most six decimals and rounds toward positive infinity. For example 51.1234561
     * becomes 51.123457, while -0.1234561 becomes -0.123456. Locale.ROOT keeps '.' as the
     * separator so Double.valueOf can read the text back.
     */
    public static Double roundCoords(Double d) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        DecimalFormat formatter = new DecimalFormat("#.######", symbols);
        formatter.setRoundingMode(RoundingMode.CEILING);
        return Double.valueOf(formatter.format(d));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns only the date as "dd.MM.yyyy". If parsing fails,
     * myDate keeps its initial value (the current moment), so unreadable input yields today's
     * date.
     */
    public static String getDateFromUTC(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        try {
            myDate = sdfSource.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getDefault();
        // Uses the zone's raw offset, which leaves daylight saving out. The parser already reads
        // the text in the default zone, so the wall-clock value is shifted forward by that offset.
        // At a raw offset of +1 h, an input of 23:30 moves to 00:30 and the printed day becomes
        // the next one.
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(myDate);
        calendar.setTimeZone(tz);

        // Adding zero would change nothing; the guard only skips the call for zones without a raw
        // offset.
        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();

        SimpleDateFormat sdfDest = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        sdfDest.setTimeZone(TimeZone.getDefault());
        return sdfDest.format(tzDate);
    }

    /**
     * Builds faxi.zip in the cache directory from the text log in external storage and the app
     * database, then asks NetworkController to upload it. Any IOException, including a missing log
     * file, is only printed: logArchive stays unchanged and this method never invokes the
     * callback.
     */
    public static void uploadLogsToServer(Context context, NetworkController.UploadLogsCallback uploadLogsCallback) {

        File sourceLocation = new File(context.getDatabasePath("faxi.db").toString());
        File archive = new File(context.getCacheDir(), "faxi.zip");

        FileInputStream in = null;
        FileOutputStream out = null;
        ZipOutputStream zipOutputStream = null;
        int count;
        // One 1 KB buffer is reused for both entries; each read copies at most that many bytes per
        // pass.
        byte[] data = new byte[1024];
        try {

            out = new FileOutputStream(archive);
            zipOutputStream = new ZipOutputStream(out);

            // The entry order is fixed: the text log is written first, then the database. Each
            // entry must be closed before the next one is put.
            ZipEntry entry = new ZipEntry("faxiLog.txt");
            ZipEntry dbEntry = new ZipEntry("faxi.db");
            zipOutputStream.putNextEntry(entry);

            in = new FileInputStream(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Android/data/com.dralevia.faxi/faxiLog.txt");

            // read returns -1 at end of file, which ends the loop; a positive count writes exactly
            // the bytes read.
            while ((count = in.read(data)) > 0) {
                zipOutputStream.write(data, 0, count);
            }

            in.close();
            zipOutputStream.closeEntry();
            zipOutputStream.putNextEntry(dbEntry);

            in = new FileInputStream(sourceLocation);

            while ((count = in.read(data)) > 0) {
                zipOutputStream.write(data, 0, count);
            }

            in.close();
            zipOutputStream.closeEntry();
            // Closing the zip stream writes the archive's central directory. It must happen before
            // the upload starts, or the file on disk would be incomplete.
            zipOutputStream.close();

            // The archive is published only after it is fully written, immediately before the
            // upload is requested.
            logArchive = archive;
            NetworkController.getInstance().uploadLogs(uploadLogsCallback);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On success these streams are already closed, and closing them again has no further
            // effect. After an exception they release whatever was opened. Closing the zip stream
            // also closes the FileOutputStream it wraps.
            closeQuietly(in);
            closeQuietly(zipOutputStream);
            closeQuietly(out);
        }


    }

    /**
     * Reads the whole archive into memory, preferring the file from the last uploadLogsToServer
     * run. A file that does not exist has length 0, giving an empty array. On an IOException the
     * array keeps its allocated size, filled with zeros where nothing was read.
     */
    @NonNull
    public static byte[] getLogFileBytes() {
        File archive = logArchive;
        File f = archive != null ? archive
                : new File(Environment.getExternalStorageDirectory(), "/Android/data/com.dralevia.faxi/faxi.zip");
        // The length is cast to int, so the array size assumes an archive below 2 GB.
        byte[] bytesArray = new byte[(int) f.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(bytesArray, 0, bytesArray.length);
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytesArray;
    }

    /**
     * Null-tolerant close used by the finally block above; a failure to close is printed and not
     * rethrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the destination if needed and copies the source's full size into it, starting at
     * position 0 of the output channel.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inC = new FileInputStream(src).getChannel();
        FileChannel outC = new FileOutputStream(dst).getChannel();

        outC.transferFrom(inC, 0, inC.size());


    }

    /**
     * True when the selected organisation has at least one park-and-ride ticket to buy. With no
     * selected organisation the NullPointerException is caught and the id becomes -1, which yields
     * false.
     */
    public static Boolean isCurrentGroupParkAndRide() {
        int orgId;

        try {
            orgId = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException e) {
            orgId = -1;
            e.printStackTrace();
        }

        if (orgId != -1) {
            // List.equals compares elements, so any empty list equals Collections.emptyList(); the
            // check is true exactly when the list has at least one ticket.
            return !UserHelper.getOrganisationParkAndRideTicketsToBuy(orgId).equals(Collections.emptyList());
        }
        return false;
    }

    /**
     * A ticket counts as park-and-ride when its code is exactly one of three values; the match is
     * case-sensitive.
     */
    public static Boolean isTicketParkAndRide(TicketToBuy ticket) {
        return ticket.getCode().equals("PARK") || ticket.getCode().equals("RIDE") ||
                ticket.getCode().equals("PNR");
    }

    /**
     * Uses the same element-wise comparison with an empty list as isCurrentGroupParkAndRide.
     */
    public static Boolean organisationHasTicketsToBuy(int orgId) {
        return !UserHelper.getOrganisationTicketsToBuy(orgId).equals(Collections.emptyList());
    }

    /**
     * Counts the carparks that have at least one ticket to buy, not the tickets themselves. With
     * no carparks the result is 0.
     */
    public static int numOfTicketAvailableCarparks() {
        int tickets = 0;
        List<Carpark> carparks = UserHelper.getCarparks();
        if (carparks.size() > 0) {
            for (Carpark carpark : carparks) {
                if (UserHelper.getCarparkTicketsToBuy(carpark.getId()).size() > 0) {
                    tickets += 1;
                }
            }
        }
        return tickets;
    }

    /**
     * Builds a single-line device snapshot of comma-separated "Key:value" pairs that follows the
     * platform prefix and the caller's text. regID is the value storeRegId saved, or an empty
     * string when none was stored.
     */
    public static String generatePNtrace(Context context, String traceText) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        String deviceModelName = Build.BRAND + " " + Build.MODEL;

        // The placeholders and arguments are positional, 22 of each, so a new field must be added
        // to both at the same position. %b prints "false" for null and "true" for any non-null
        // value that is not a Boolean.
        return String.format(Locale.getDefault(),
                "%s: %s, " +
                        "Device:%s, " +
                        "OS:%s, " +
                        "Battery:%s, " +
                        "PNsEnabled:%b, " +
                        "LSEnabled:%b, " +
                        "GPSEnabled:%b, " +
                        "BTEnabled:%b, " +
                        "BLECapable:%b, " +
                        "BLEAdvertisement:%b, " +
                        "NfcCapable:%b, " +
                        "regID:%s, " +
                        "WIFI:%b, " +
                        "3GEnabled:%s, " +
                        "3GConnected:%b, " +
                        "Display:%s, " +
                        "Foreground:%b, " +
                        "Sync:%b, " +
                        "SyncMaster:%b, " +
                        "LSPermission:%b, " +
                        "BTPermission:%b",
                PLATFORM_NAME,
                traceText,
                deviceModelName,
                Build.VERSION.RELEASE,
                DeviceUtils.getBatteryInfo(context),
                DeviceUtils.areNotificationsEnabled(context),
                DeviceUtils.isLocationServiceEnabled(context),
                DeviceUtils.isGPSEnabled(context),
                DeviceUtils.isBluetoothEnabled(),
                DeviceUtils.isBLESupported(context),
                DeviceUtils.isBLEAdvertisementSupported(),
                DeviceUtils.isNfcCapable(context),
                registrationId,
                DeviceUtils.isWifiConnected(context),
                DeviceUtils.is3GEnabledString(context),
                DeviceUtils.is3GConnected(context),
                DeviceUtils.getDisplayState(context),
                FaxiApp.isIsAppInForeground(),
                AccountUtils.isBackgroundSyncEnabled(context),
                AccountUtils.isMasterSyncEnabled(),
                DeviceUtils.checkLocationPermission(context),
                DeviceUtils.checkBluetoothPermission(context));
    }

    /**
     * Produces "send-trax, ids=[…]" from the item ids in list order, then wraps it with
     * generatePNtrace. Ids 4 and 7 give "send-trax, ids=[4,7]"; an empty list gives "ids=[]".
     */
    public static String generateTraxPNTrace(Context context, List<FaxiTrax> traxItemList) {
        StringBuilder stringBuilder = new StringBuilder("send-trax, ");
        stringBuilder.append("ids=[");
        for (FaxiTrax faxiTrax : traxItemList) {
            stringBuilder.append(faxiTrax.getFid());
            stringBuilder.append(",");
        }
        // drop the trailing comma
        if (!traxItemList.isEmpty()) {
            // Only runs when at least one id was appended, so the '[' is never removed.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        stringBuilder.append("]");
        return Utils.generatePNtrace(context, stringBuilder.toString());
    }

    /**
     * Moves a point by a random whole number of metres between 20 and 50 inclusive (nextInt(31) +
     * 20), along a random whole-degree heading from 0 to 359. A new Random is created on every
     * call.
     */
    public static LatLng generateRandomPinMovement(double startLat,
                                                   double startLng) {
        LatLng startPos = new LatLng(startLat, startLng);

        Random rand = new Random();

        // Head to a random direction as a whole number
        int heading = rand.nextInt(360);

        // Make the distance to move whole meters
        // and find destination from start pos, distance and heading
        return SphericalUtil.computeOffset(startPos,
                rand.nextInt((50 - 20) + 1) + 20, heading);
    }

    /**
     * Splits a duration into hours and minutes. Fractional seconds are truncated first and
     * leftover seconds are dropped. For example 3725 s gives 1 h and 2 min, printed with the hour
     * and minute suffixes; 59 s gives "0" with the minutes suffix.
     */
    public static String formatTime(Context context, double seconds) {
        String journeyDuration;
        int eta = (int) seconds;
        int hrs = eta / 3600;
        int min = (eta % 3600) / 60;

        if (hrs > 0)
            journeyDuration = hrs + context.getString(R.string.cp_h) + min + context.getString(R.string.cp_m);
        else
            journeyDuration = min + context.getString(R.string.cp_mins);
        return journeyDuration;
    }

    /**
     * Takes a duration in milliseconds; anything below 1 returns an empty string.
     */
    public static String getDisplayableTime(long delta) {
        if (delta < 1) {
            return "";
        }
        int seconds = (int) (delta / 1000);
        String response = String.format("%d sec", seconds);
        // The thresholds are checked from the top. 5400 s prints "1.5 hr", 90 s prints "1 min"
        // (integer division) and exactly 60 s stays "60 sec" because the minute test is strict.
        // String.format uses the default locale, so the hour value's decimal separator follows
        // that locale.
        if (seconds >= 3600) {
            response = String.format("%.01f hr", seconds / 3600.0);
        } else if (seconds > 60) {
            response = String.format("%d min", seconds / 60);
        }
        return response;
    }

    /**
     * Each validator looks up a pattern by key through RegexHelper. When no pattern is stored the
     * value is rejected. String.matches requires the whole value to match, not a substring.
     */
    public static boolean validateEmail(Context context, String val) {
        boolean result = false;

        String regexp_user_email = RegexHelper.getRegexValue(context,
                "user_email");
        if (regexp_user_email != null) {
            result = val.matches(regexp_user_email);
        }

        return result;
    }

    /**
     * Same rule as validateEmail, using the registration pattern: no stored pattern means false.
     */
    public static boolean validateVRM(Context context, String val) {
        boolean result = false;

        String regExpValue = RegexHelper.getRegexValue(context, "user_registration");

        if (regExpValue != null) {
            result = val.matches(regExpValue);
        }

        return result;
    }

    /**
     * Same rule as validateEmail, applied with the screen-name pattern.
     */
    public static boolean validateScreenName(Context context, String val) {
        boolean result = false;

        String regValue = RegexHelper.getRegexValue(context, "user_screen_name");

        if (regValue != null) {
            result = val.matches(regValue);
        }

        return result;
    }

    /**
     * Same rule as validateEmail, applied with the name pattern.
     */
    public static boolean validateName(Context context, String val) {
        boolean result = false;

        String regValue = RegexHelper.getRegexValue(context, "user_name");

        if (regValue != null) {
            result = val.matches(regValue);
        }

        return result;
    }

    /**
     * Same rule as validateEmail, applied with the password pattern.
     */
    public static boolean validatePassword(Context context, String val) {
        boolean result = false;

        String regValue = RegexHelper.getRegexValue(context, "user_password");

        if (regValue != null) {
            result = val.matches(regValue);
        }

        return result;
    }

    /**
     * Same rule as validateEmail, applied with the phone pattern.
     */
    public static boolean validatePhone(Context context, String val) {
        boolean result = false;

        String regValue = RegexHelper.getRegexValue(context, "user_phone");

        if (regValue != null) {
            result = val.matches(regValue);
        }

        return result;
    }

    /**
     * Same steps as getDateFromUTC, but returns the full "yyyy-MM-dd HH:mm:ss" string. Unparseable
     * input again falls back to the current moment.
     */
    public static String convertUTCToLocalTime(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        try {
            myDate = sdfSource.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getDefault();
        // The raw offset ignores daylight saving. In a zone with a raw offset of +1 h and one hour
        // of summer time, a summer value is still moved by only one hour.
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(myDate);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();

        SimpleDateFormat sdfDest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdfDest.setTimeZone(TimeZone.getDefault());
        return sdfDest.format(tzDate);
    }

    /**
     * Differs from convertUTCToLocalTime only in how the shift is obtained: it uses the offset in
     * force at the parsed instant.
     */
    public static String convertUTCToLocalTimeWithDaylightSaving(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        try {
            myDate = sdfSource.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getDefault();
        // getOffset includes daylight saving at that moment. In a zone at +1 h raw with one hour
        // of summer time, a summer timestamp is moved by 2 h and a winter one by 1 h.
        int offset = tz.getOffset(myDate.getTime());
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(myDate);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();

        SimpleDateFormat sdfDest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdfDest.setTimeZone(TimeZone.getDefault());
        return sdfDest.format(tzDate);
    }

    /**
     * Converts time from UTC timezone to local timezone.
     * Returned string has format 'HH:mm'.
     *
     * @param time UTC time in format 'HH:mm'
     * @return Time in local timezone in format 'HH:mm'
     */
    public static String convertUTCToLocalTimeHHmm(String time) {
        // Needs "H:m" text with at least two numeric parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. The
        // calendar starts at the current date, so only the time of day is meaningful in the
        // result.
        String tempStringTime = time;
        String[] splitTime = tempStringTime.split(":");

        int hours = Integer.parseInt(splitTime[0]);
        int minutes = Integer.parseInt(splitTime[1]);

        TimeZone tz = TimeZone.getDefault();
        // Only the raw offset is added, so daylight saving is not applied. Crossing midnight
        // simply wraps the time: "23:30" at +2 h prints "01:30".
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm", Locale.getDefault());

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();
        return sdfDest.format(tzDate);
    }

    /**
     * Converts time from local timezone to UTC timezone.
     * Returned string has format 'HH:mm'.
     *
     * @param time Time in local timezone in format 'HH:mm'
     * @return UTC time in format 'HH:mm'
     */
    public static String convertLocalTimeToUTCHHmm(String time) {
        // Mirror of convertUTCToLocalTimeHHmm with the raw offset subtracted. At +2 h, "01:30"
        // prints "23:30"; the input format rules are the same.
        String tempStringTime = time;
        String[] splitTime = tempStringTime.split(":");

        int hours = Integer.parseInt(splitTime[0]);
        int minutes = Integer.parseInt(splitTime[1]);

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm", Locale.getDefault());

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, -offset);
        }
        Date tzDate = calendar.getTime();
        return sdfDest.format(tzDate);
    }

    /**
     * Converts time from local timezone to UTC timezone.
     * Returned string has format 'HH:mm:ss'.
     *
     * @param time Time in local timezone in format 'HH:mm'
     * @return UTC time in format 'HH:mm:ss'
     */
    public static String convertLocalHHmmToUTCHHmmss(String time) {
        // Same conversion as convertLocalTimeToUTCHHmm, but seconds are set to 0 and printed. At a
        // raw offset of +1 h, "08:15" becomes "07:15:00".
        String tempStringTime = time;
        String[] splitTime = tempStringTime.split(":");

        int hours = Integer.parseInt(splitTime[0]);
        int minutes = Integer.parseInt(splitTime[1]);

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, -offset);
        }
        Date tzDate = calendar.getTime();
        return sdfDest.format(tzDate);
    }

    /**
     * Same steps as getDateFromUTC (raw offset only), but prints the date as "yyyy-MM-dd".
     */
    public static String convertUTCToLocalDateOnly(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        try {
            myDate = sdfSource.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(myDate);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();

        SimpleDateFormat sdfDest = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdfDest.setTimeZone(TimeZone.getDefault());
        return sdfDest.format(tzDate);
    }

    /**
     * Method for generating current journey tag.
     *
     * @param driver true in case of driver, else false.
     * @return Today's date as 'yyyyMMdd' followed by "HW" or "WH".
     */
    public static String generateJourneyTag(boolean driver) {
        Date currentDate = new Date();
        // The date comes from the device's default zone and locale, so the tag's day changes at
        // local midnight.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String dateJourneyTag = formatter.format(currentDate);
        if (driver) {
            dateJourneyTag = dateJourneyTag.concat("HW");
        } else {
            dateJourneyTag = dateJourneyTag.concat("WH");
        }

        return dateJourneyTag;
    }

    /**
     * Uses the daylight-saving-aware offset like convertUTCToLocalTimeWithDaylightSaving, then
     * prints only "HH:mm".
     */
    public static String convertUTCToLocalTimeOnly(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        try {
            myDate = sdfSource.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(myDate.getTime());
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(myDate);
        calendar.setTimeZone(tz);

        if (offset != 0) {
            calendar.add(Calendar.MILLISECOND, offset);
        }
        Date tzDate = calendar.getTime();

        SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdfDest.setTimeZone(TimeZone.getDefault());
        return sdfDest.format(tzDate);
    }

    /**
     * Parses HTML into styled text. From API 24 the flagged overload is called with the legacy
     * mode; older releases have only the one-argument form, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String string) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(string);
        }

        return result;
    }

    /**
     * Renders a view only when its measured height is still zero or less, as with a freshly
     * inflated view. A view that already has a positive measured height gets null, and callers
     * must handle that. If measuring still gives a zero width or height, Bitmap.createBitmap
     * throws IllegalArgumentException.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        if (v.getMeasuredHeight() <= 0) {
            v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            v.draw(c);
            return b;
        }
        return null;
    }

    /**
     * Inflates the pin layout without a parent, sets the overlay icon with a transparent border,
     * and draws it through loadBitmapFromView; the view is new, so it has not been measured yet.
     */
    public static Bitmap generateDefaultPin(LayoutInflater inflater) {
        View markerView = inflater.inflate(R.layout.custom_pin, null);
        CircleImageView image = (CircleImageView) markerView.findViewById(R.id.pin_icon);
        image.setImageResource(R.drawable.ic_custom_pin_overlay);
        image.setBorderColor(inflater.getContext().getResources().getColor(android.R.color.transparent));
        return loadBitmapFromView(markerView);
    }

    /**
     * Renders the cluster layout with the count text into a bitmap descriptor for a map marker.
     */
    public static BitmapDescriptor generateClusterPin(Context context, String size) {
        ViewGroup customMarkerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.custom_pin_cluster, null);
        TextView pinText = customMarkerView.findViewById(R.id.pin_cluster_number);
        pinText.setText(size);

        // An UNSPECIFIED spec of size 0 lets the view take its natural size. layout must follow
        // measure so that child positions are set before draw; otherwise the children would be
        // drawn at zero size.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.measure(spec, spec);

        int measuredWidth = customMarkerView.getMeasuredWidth();
        int measuredHeight = customMarkerView.getMeasuredHeight();

        customMarkerView.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap bmp = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bmp);
        customMarkerView.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Same measure, layout and draw steps as generateClusterPin, for the history row with the text
     * "+ N". It returns the raw Bitmap instead of a marker descriptor.
     */
    public static Bitmap generateJourneyHistoryBitmap(Context context, int numberOfItems) {
        ViewGroup customMarkerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.journey_history_more_item, null);
        TextView pinText = customMarkerView.findViewById(R.id.jh_more_number);
        pinText.setText("+ " + numberOfItems);

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.measure(spec, spec);

        int measuredWidth = customMarkerView.getMeasuredWidth();
        int measuredHeight = customMarkerView.getMeasuredHeight();

        customMarkerView.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap bmp = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bmp);
        customMarkerView.draw(canvas);
        return bmp;
    }

    /**
     * Same as generateDefaultPin but uses the selected-pin layout and a coloured border taken from
     * resources.
     */
    public static Bitmap generateDefaultSelectedPin(LayoutInflater inflater) {
        View markerView = inflater.inflate(R.layout.custom_pin_selected, null);
        CircleImageView image = (CircleImageView) markerView.findViewById(R.id.pin_icon);
        image.setImageResource(R.drawable.ic_custom_pin_overlay);
        image.setBorderColor(inflater.getContext().getResources().getColor(R.color.P2));
        return loadBitmapFromView(markerView);
    }

    /**
     * The resource must inflate to a VectorDrawable. It is drawn at its intrinsic size into an
     * ARGB_8888 bitmap, and setBounds must come first or nothing would be drawn.
     */
    public static Bitmap generateBitmapFromVector(Context context, int drawableId) {
        VectorDrawable vectorDrawable = (VectorDrawable) ResourcesCompat.getDrawable(context.getResources(), drawableId, null);

        if (vectorDrawable != null) {
            int h = vectorDrawable.getIntrinsicHeight();
            int w = vectorDrawable.getIntrinsicWidth();

            vectorDrawable.setBounds(0, 0, w, h);

            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            vectorDrawable.draw(canvas);

            return bm;
        } else {
            // Reached only when no drawable came back for the id; the resource is then decoded
            // directly as a bitmap.
            return BitmapFactory.decodeResource(context.getResources(), drawableId);
        }
    }

    /**
     * Draws the home/work pin layout with the given icon; it relies on loadBitmapFromView
     * receiving an unmeasured, freshly inflated view.
     */
    public static BitmapDescriptor generateHomeWorkPin(LayoutInflater inflater, int iconRes) {
        View markerView = inflater.inflate(R.layout.custom_home_work_pin, null);

        ImageView image = markerView.findViewById(R.id.pin_icon);
        image.setImageResource(iconRes);
        return BitmapDescriptorFactory.fromBitmap(loadBitmapFromView(markerView));
    }

    /**
     * Returns the device language plus "/" for use as a URL path segment, or an empty string. For
     * example "de" gives "de/", "pl" gives "", and "nb" gives "nb/" only when the build flag in
     * Constants is set. Unlike getLanguageCode, "nb" is not mapped to "no" here.
     */
    public static String getLanguageCodeUrl() {
        String value = Locale.getDefault().getLanguage();
        boolean showPrefix;
        switch (value) {
            case "en":
            case "de":
                showPrefix = true;
                break;
            case "no":
            case "nb":
            case "it":
            case "es":
                showPrefix = Constants.IS_KINTO_BUILD;
                break;
            case "fr":
            case "sr":
                showPrefix = true;
                break;
            default:
                showPrefix = false;
                break;
        }
        return showPrefix ? value + "/" : "";
    }

    /**
     * Prefers the two-letter SIM country, then the network country unless the phone type is CDMA,
     * and otherwise falls back to the default locale's country. Any exception, such as a missing
     * telephony service, is logged and leads to the locale fallback.
     */
    public static String getUserCountry(@NonNull Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                // Upper-casing with Locale.US keeps codes such as "it" from turning into
                // locale-specific letters under case rules like the Turkish dotted and dotless i.
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA devices
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Logger.error("Exception: " + e.toString());
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Normalises the device language to one of seven supported codes. "nb" becomes "no", and any
     * other language falls back to "en". The result is the key into the server localization maps
     * used by validateFieldAndGetError and getLocalization.
     */
    public static String getLanguageCode() {
        String value = Locale.getDefault().getLanguage();
        switch (value) {
            case "en":
                value = "en";
                break;
            case "no":
            case "nb":
                value = "no";
                break;
            case "de":
                value = "de";
                break;
            case "es":
                value = "es";
                break;
            case "fr":
                value = "fr";
                break;
            case "sr":
                value = "sr";
                break;
            case "it":
                value = "it";
                break;
            default:
                value = "en";
                break;
        }
        return value;
    }

    /**
     * Multiplies by the display density: at density 2.0, 16 dp gives 32 px.
     */
    public static float ConvertDpToPixels(int dp, Context context) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static float convertPixelsToDp(float pixels, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by densityDpi / 160, the baseline density. At 480 dpi, 48 px gives 16 dp.
        return pixels / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Builds the geocoder request URL with form-encoded address and key parameters. URLEncoder
     * turns spaces into '+', so "Main St 1" becomes "Main+St+1".
     */
    public static String getGeocoderUrl(String address) {
        String encodedAddress;
        try {
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch is reached only in theory;
            // it replaces spaces and leaves other characters as they are.
            encodedAddress = address.replace(" ", "+");
        }
        String argument1 = "address=" + encodedAddress;
        String argument2 = "key=" + Constants.mapsV2key;
        return StaticConstants.geoCoderAPIUrl + "json?" + argument1 + "&" + argument2;
    }

    /**
     * Returns the manifest version name, or "N/A" when the package cannot be looked up.
     */
    public static String getAppVersion(Context context) {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PackageManager.NameNotFoundException: " + e.toString());
            e.printStackTrace();
            appVersion = "N/A";
        }
        return appVersion;
    }

    /**
     * Returns the integer version code, or 0 when the package cannot be looked up. storeRegId
     * records it next to the registration id.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Could not get package name: " + e.toString());
            return 0;
        }
    }

    /**
     * Saves the registration id, which generatePNtrace later reads, together with the current
     * version code. apply writes to disk in the background without blocking the caller.
     */
    public static void storeRegId(Context context, String regId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Counts the given consent fields the user has no consent entry for; an empty list gives 0.
     */
    public static int checkMissingConsentBadges(ArrayList<String> fields) {
        int result = 0;
        for (String field : fields) {
            if (!UserHelper.hasConsent(field)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Converts seconds to whole minutes rounded up. 61 s gives "2". Negative values give "0": -30
     * s rounds to -0.0, which is not below zero and prints as 0, and -120 s is clamped to 0.
     */
    public static String getDeviation(Double eta) {
        Double etaInMin = Math.ceil(eta / 60);
        return String.valueOf(etaInMin < 0 ? 0 : etaInMin.intValue());
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, and the name itself is then
     * returned. Callers detect a miss by comparing the result with the key, so a resource whose
     * text equals its own name also counts as missing.
     */
    public static String getStringResourceByName(Context context, String aString) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(aString, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : aString;
    }

    /**
     * Looks up the resource named "error_" plus the code, so 404 looks for "error_404". An unknown
     * code shows the generic connection error text.
     */
    public static String getStringResourceByErrorNumber(Context context, int errorCode) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("error_" + errorCode, "string", context.getPackageName());
        return context.getString(resId != 0 ? resId : R.string.connection_error);
    }

    /**
     * Returns the resource id for the name, or 0 when none exists; callers must check for 0 before
     * calling getString.
     */
    public static int getStringResourceOrError(Context context, String aString) {
        Resources resources = context.getResources();
        return resources.getIdentifier(aString, "string", context.getPackageName());
    }

    /**
     * Checks the validations in list order and returns the message of the first failed rule that
     * has a message. A failed rule with no message is skipped, and the next rule is checked. An
     * empty string means every rule passed, or none of the failures had a message.
     */
    public static String validateFieldAndGetError(Context context, EditText editText, ArrayList<OrganisationValidation> validations) {
        String text = editText.getText().toString();
        for (OrganisationValidation validation : validations) {
            if (!text.matches(validation.getRegex())) {
                String localizationKey = validation.getErrorLocalizationKey();
                // Message precedence: first a bundled string resource named by the key, then the
                // server map entry for getLanguageCode's language.
                if (localizationKey != null && !localizationKey.equals("")) {
                    String errorMessage = Utils.getStringResourceByName(context, localizationKey);
                    if (!errorMessage.equals(localizationKey)) {
                        return errorMessage;
                    }
                }

                String languageCode = Utils.getLanguageCode();
                HashMap<String, String> errorLocalizations = validation.getErrorLocalizations();
                if (errorLocalizations != null && errorLocalizations.get(languageCode) != null &&
                        !errorLocalizations.get(languageCode).toString().equals("")) {
                    return errorLocalizations.get(languageCode).toString();
                }
            }
        }

        return "";
    }

    /**
     * Same logic as the EditText overload for a plain string; changes to either overload need to
     * be made in both.
     */
    public static String validateFieldAndGetError(Context context, String text, ArrayList<OrganisationValidation> validations) {
        for (OrganisationValidation validation : validations) {
            if (!text.matches(validation.getRegex())) {
                String localizationKey = validation.getErrorLocalizationKey();
                if (localizationKey != null && !localizationKey.equals("")) {
                    String errorMessage = Utils.getStringResourceByName(context, localizationKey);
                    if (!errorMessage.equals(localizationKey)) {
                        return errorMessage;
                    }
                }

                String languageCode = Utils.getLanguageCode();
                HashMap<String, String> errorLocalizations = validation.getErrorLocalizations();
                if (errorLocalizations != null && errorLocalizations.get(languageCode) != null &&
                        !errorLocalizations.get(languageCode).toString().equals("")) {
                    return errorLocalizations.get(languageCode).toString();
                }
            }
        }

        return "";
    }

    /**
     * Resolves a field label with the same precedence as validation errors: string resource, then
     * server map entry for the current language, then the raw label.
     */
    public static String getLocalization(Context context, OrganisationField field) {
        String localizationKey = field.getLocalizationKey();
        String label = field.getLabel();

        if (localizationKey != null && !localizationKey.equals("")) {
            String localizedLabel = Utils.getStringResourceByName(context, localizationKey);
            if (!localizedLabel.equals(localizationKey)) {
                return localizedLabel;
            }
        }

        String languageCode = Utils.getLanguageCode();
        HashMap<String, String> labelLocalizations = field.getLocalizations();
        if (labelLocalizations != null && labelLocalizations.get(languageCode) != null &&
                !labelLocalizations.get(languageCode).toString().equals("")) {
            return labelLocalizations.get(languageCode).toString();
        }

        return label;
    }

    /**
     * Same precedence as the field overload, but the last fallback is an empty string, because an
     * option carries no plain label here.
     */
    public static String getLocalization(Context context, OrganisationDropdownOption option) {
        String localizationKey = option.getLocalizationKey();
        String label = "";

        if (localizationKey != null && !localizationKey.equals("")) {
            String localizedLabel = Utils.getStringResourceByName(context, localizationKey);
            if (!localizedLabel.equals(localizationKey)) {
                return localizedLabel;
            }
        }

        String languageCode = Utils.getLanguageCode();
        HashMap<String, String> labelLocalizations = option.getLocalizations();
        if (labelLocalizations != null && labelLocalizations.get(languageCode) != null &&
                !labelLocalizations.get(languageCode).toString().equals("")) {
            return labelLocalizations.get(languageCode).toString();
        }

        return label;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd'T'HH:mm:ss" in UTC, with no zone suffix and no
     * milliseconds; 0 ms gives midnight of the first epoch day.
     */
    public static String generateActivityRecognitionTs(long tsInMillis) {
        Date date = new Date(tsInMillis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The conditions short-circuit in order, so the consent value is read only when a user exists
     * and hasConsent confirms the entry. The value must be exactly "Y".
     */
    public static boolean checkTacAgreed() {
        return UserHelper.getUser() != null
                && UserHelper.hasConsent("t&c")
                && UserHelper.getConsentValue("t&c").equals("Y");
    }

    /**
     * Returns the title of the first Endpoint, in enum declaration order, whose URL occurs
     * anywhere in the given URL. When one endpoint URL contains another, the earlier constant
     * wins. Unknown URLs get the app name.
     */
    public static @StringRes
    int getEndpointTitleFromUrl(String url) {
        for (Endpoint endpoint : Endpoint.values()) {
            if (url.contains(endpoint.getUrl())) {
                return endpoint.getTitle();
            }
        }
        return R.string.app_name;
    }

    /**
     * Crops the centred square from the bitmap and masks it to a circle whose radius is half the
     * shorter side.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output;
        final Rect srcRect, dstRect;

        float r;

        // Landscape case. For 300×200 the output is 200×200, the source square runs from x = 50 to
        // 250, and r = 100. The radius comes from integer division, so an odd side of 201 also
        // gives r = 100.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            float left = (float) (bitmap.getWidth() - bitmap.getHeight()) / 2;
            float top = 0;
            float right = bitmap.getHeight() + left;
            float bottom = bitmap.getHeight();

            srcRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            dstRect = new Rect(0, 0, bitmap.getHeight(), bitmap.getHeight());

            r = bitmap.getHeight() / 2;

        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);

            float left = 0;
            float top = (float) (bitmap.getHeight() - bitmap.getWidth()) / 2;
            float right = bitmap.getWidth();
            float bottom = bitmap.getWidth() + top;

            srcRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            dstRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());

            r = bitmap.getWidth() / 2;
        }

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so only the circle gets coverage.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(r, r, r, paint);
        // SRC_IN keeps source pixels only where the destination is already covered, so the bitmap
        // shows only inside the circle. The circle's grey colour never appears in the result; only
        // its coverage matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        return output;
    }

    /**
     * True only when a user is loaded and the organisation's stored JSON has "use_fullname" equal
     * to "Y". A missing key counts as "N", and malformed JSON is printed and gives false.
     */
    public static boolean showFullName(int oid) {
        Organisation organisation = UserHelper.getOrganisation(oid);
        if (UserHelper.getUser() != null && organisation != null &&
                organisation.getOjson() != null) {

            JSONObject organisationJson = null;
            try {
                organisationJson = new JSONObject(organisation.getOjson());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (organisationJson != null) {
                return organisationJson.optString("use_fullname", "N").equals("Y");
            }
        }

        return false;
    }

    /**
     * Margins are in pixels and are applied only when the layout params support margins; otherwise
     * the view is left alone. requestLayout makes the new margins take effect.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Adds the stored travel duration plus one extra hour to the given calendar and returns its
     * millis; the caller's calendar is modified.
     */
    public static long getEstimatedArrival(Context context, Calendar notificationCalendar) {
        SharedPreferences preferences = context.getSharedPreferences("DiscoveryMap_Prefs",
                Context.MODE_PRIVATE);
        String durationString = preferences.getString("duration", "0");
        // The duration is stored as a string of seconds and may carry decimals, which are
        // truncated. "5400.7" gives 5400 s, so 2 h 30 min is added including the extra hour. Text
        // that is not a number throws NumberFormatException.
        int duration = (int) Double.parseDouble(durationString);
        int hour = duration / 3600;
        int minute = (duration % 3600) / 60;

        notificationCalendar.add(Calendar.HOUR, hour + 1);
        notificationCalendar.add(Calendar.MINUTE, minute);

        return notificationCalendar.getTimeInMillis();
    }

    /**
     * Moves the given calendar forward by the fixed hour count in StaticConstants and returns its
     * millis; the caller's calendar is modified.
     */
    public static long getEstimatedArrivalForWalkerAndCyclist(Calendar calendar) {
        calendar.add(Calendar.HOUR, StaticConstants.WalkerAndCyclistArrivalTime);
        return calendar.getTimeInMillis();
    }

    /**
     * With full names enabled it prefers "First L" (the last name's first letter) and falls back
     * to the login. Otherwise the login comes first and "First L" second. A recipient whose
     * organisation is unknown gets an empty string.
     */
    public static String getName(Recipient recipient) {
        String name = "";
        Organisation recipientOrg = UserHelper.getOrganisation(recipient.getOid());

        if (recipientOrg != null && showFullName(recipientOrg.getId())) {
            if (recipient.getFirstName() != null && !recipient.getFirstName().equals("") &&
                    recipient.getName() != null && !recipient.getName().equals("")) {
                name = recipient.getFirstName()+ " " + recipient.getName().substring(0,1);
            } else if (recipient.getLogin() != null) {
                name = recipient.getLogin();
            }
        } else if (recipientOrg != null) {
            if (recipient.getLogin() != null) {
                name = recipient.getLogin();
            } else if (recipient.getFirstName() != null && !recipient.getFirstName().equals("") &&
                    recipient.getName() != null && !recipient.getName().equals("")) {
                name = recipient.getFirstName()+ " " + recipient.getName().substring(0,1);
            }
        }

        return name;
    }

    /**
     * The login is used only when both name parts are empty or null. Otherwise the available parts
     * are joined with a space. The result is never null; with nothing available it is "".
     */
    public static String getFormattedName(User user) {
        String firstname = null;
        String lastname = null;

        if (user.getFirstname() != null && !user.getFirstname().equals("")) {
            firstname = user.getFirstname();
        }

        if (user.getName() != null && !user.getName().equals("")) {
            lastname = user.getName();
        }

        String formattedName = null;

        if (firstname == null && lastname == null && user.getLogin() != null) {
            formattedName = user.getLogin();
        } else if (firstname != null && lastname != null) {
            formattedName = firstname + " " + lastname;
        } else if (firstname != null) {
            formattedName = firstname;
        } else if (lastname != null) {
            formattedName = lastname;
        }

        return formattedName != null ? formattedName : "";
    }

    /**
     * Returns the client's current time in seconds minus the absolute gap between the two server
     * times. With a current time of 1000.0 s, push time 200 and back-end time 203, the result is
     * 997.0.
     */
    public static double calculateDelta(double serverTimePushMessage,
                                        double serverTimeBackEnd) {
        double clientCurrentTime = (double) System.currentTimeMillis() / 1000;
        double delayInServerResponse = serverTimeBackEnd - serverTimePushMessage;
        if (delayInServerResponse < 0) {
            delayInServerResponse = delayInServerResponse * (-1);
        }
        Logger.info(TAG, "Delay in server response: " + delayInServerResponse);
        Logger.info(TAG, "Delta without delay: " + clientCurrentTime);
        return clientCurrentTime - delayInServerResponse;
    }

    /**
     * Reads id and tid from each object, and a missing key gives 0. If an element is not an
     * object, the exception stops the loop and the helpers parsed so far are returned. Text that
     * is not a JSON array gives an empty list.
     */
    public static List<PassengerHelper> getPassengersFromJson(String jsonArray) {
        List<PassengerHelper> helpers = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(jsonArray);
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);
                int id = object.optInt("id", 0);
                int tid = object.optInt("tid", 0);
                PassengerHelper helper = new PassengerHelper(id, tid);
                helpers.add(helper);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return helpers;
    }

    /**
     * Inverse of getPassengersFromJson, writing each helper as an object with "id" and "tid". An
     * element whose put fails is skipped, and the rest are kept.
     */
    public static String getPassengersFromArray(List<PassengerHelper> passengers) {
        JSONArray json = new JSONArray();
        for (PassengerHelper passenger : passengers) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", passenger.getId());
                object.put("tid", passenger.getTid());
                json.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * The local broadcasts below reach only receivers in this process that registered with
     * LocalBroadcastManager for the same action string. The extra keys have to match what those
     * receivers read.
     */
    public static void broadcastSendTraxID(Context context, String traxString) {
        Intent intent = new Intent("SEND_TRAX_BROADCAST");
        intent.putExtra("traxID", traxString);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastUpdateNotificationUserJoined(Context context, String name, String status) {
        Intent intent = new Intent("UPDATE_NOTIFICATION_USER_JOINED");
        intent.putExtra("name", name);
        intent.putExtra("contribution", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastUpdateNotificationUserFound(Context context) {
        Intent intent = new Intent("UPDATE_NOTIFICATION_USER_FOUND");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastNotificationStateDefault(Context context) {
        Intent intent = new Intent("UPDATE_NOTIFICATION_STATE_DEFAULT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastResetSearchDiscovery(Context context) {
        Intent intent = new Intent("RESTART_SEARCH_DISCOVERY_BROADCAST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastStopTracking(Context context) {
        Intent intent = new Intent("STOP_TRACKING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastEmailVerifiedUpdateUI(Context context) {
        Intent intent = new Intent(OnboardingV2.UPDATE_UI);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike the other methods, this one sends a system broadcast restricted to this app's own
     * package. Receivers registered only with LocalBroadcastManager do not get it.
     */
    public static void broadcastMessageReceived(Context context, String message) {
        Intent intent = new Intent();
        intent.putExtra("com.dralevia.faxi.FcmService.MSG_RESULT", message);
        intent.putExtra("com.dralevia.faxi.FcmService.MSG_TYPE", false);
        intent.setAction("com.dralevia.faxi.FcmService.MSG_ACTION");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The action is whatever the caller passes in; the user, journey and ticket ids travel as
     * string extras.
     */
    public static void broadcastDriverPassengerFlow(Context context, String message, String userId, String jid, String tid) {
        Intent intent = new Intent(message);
        intent.putExtra("uid", userId);
        intent.putExtra("jid", jid);
        intent.putExtra("tid", tid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastUserAbortJourney(Context context, String message, String uid, String jid, String tid, boolean isDriver) {
        Intent intent = new Intent(message);
        intent.putExtra("uid", uid);
        intent.putExtra("jid", jid);
        intent.putExtra("tid", tid);
        intent.putExtra("isDriver", isDriver);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True when the device belongs to the current organisation and has the opposite role, so a
     * driver matches a passenger and the reverse.
     */
    public static boolean isUserMatching(Context context, ProximityObject device) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "Journey_info_shared_prefs", Context.MODE_PRIVATE);
        // Mode 0 means driver, and it is also the default, so an unset mode counts as driver. The
        // organisation defaults to -1 when unset.
        int transportMode = sharedPreferences.getInt("SHARED_PREF_TRANSPORT_MODE", 0);
        int currentOid = sharedPreferences.getInt("SHARED_PREF_OID", -1);

        boolean isCurrentUserDriver = transportMode == 0;
        boolean isDevice = currentOid == device.getOid();

        // Example: the current user drives (mode 0) with organisation 5, and the device reports
        // organisation 5 and isDriver false, so the result is true.
        return isDevice && (isCurrentUserDriver != device.isDriver());
    }

    /**
     * Renders HTML into the TextView and turns each link into an in-app click target.
     */
    public static void setTextViewHTML(Context context, TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(context, strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView ignores touches on ClickableSpans and the links
        // do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and with the same flags. Start,
     * end and flags are read before removal, because they are no longer available once the span is
     * removed.
     */
    private static void makeLinkClickable(final Context context, SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Empty or missing URLs are ignored. Otherwise the in-app web view opens with the
                // URL and a title resolved through getEndpointTitleFromUrl.
                if (span != null && span.getURL() != null && !span.getURL().equals("")) {
                    Intent launchFaxiWebViewActivity = new Intent(context, FaxiWebViewActivity.class);
                    Logger.e("Utils", "URL : " + span.getURL());
                    launchFaxiWebViewActivity.putExtra("URL", span.getURL());
                    launchFaxiWebViewActivity.putExtra("TITLE", context.getString(getEndpointTitleFromUrl(span.getURL())));
                    context.startActivity(launchFaxiWebViewActivity);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the original leaves the new span as the only clickable span over that text.
        strBuilder.removeSpan(span);
    }

    /**
     * Same name rules as getName, but they depend on the currently selected organisation and the
     * Home's own name fields.
     */
    public static String getUserNameInOrganisation(Home home) {
        String name = "";
        Organisation organisation = UserHelper.getSelectedOrganisation();

        if (organisation != null && showFullName(organisation.getId())) {
            if (home.getUfirstname() != null && !home.getUfirstname().equals("") &&
                    home.getUlastname() != null && !home.getUlastname().equals("")) {
                name = home.getUfirstname() + " " + home.getUlastname().substring(0,1);
            } else if (home.getUname() != null) {
                name = home.getUname();
            }
        } else if (organisation != null) {
            if (home.getUname() != null) {
                name = home.getUname();
            } else if (home.getUfirstname() != null && !home.getUfirstname().equals("") &&
                    home.getUlastname() != null && !home.getUlastname().equals("")) {
                name = home.getUfirstname() + " " + home.getUlastname().substring(0,1);
            }
        }

        return name;
    }

    /**
     * Does nothing when the context or user is missing. A user whose picture value is null or 0
     * gets the bundled placeholder. Otherwise the thumbnail URL and that value are passed to
     * GlideHelper.
     */
    public static void loadProfilePictureThumb(Context context, CircleImageView image) {
        User user = UserHelper.getUser();

        if (context != null && user != null) {
            String server = StaticConstants.getServer(context);
            String imageUrlString = server + "/api/user/" + String.valueOf(user.getId()) + "?file=PROFILEPIC_THUMB128";
            if (user.getTspic() != null && user.getTspic() != 0) {
                GlideHelper.cacheOrLoadProfilePictureForDiscoveredUser(context, image, imageUrlString, user.getTspic());
            } else {
                image.setImageResource(R.drawable.ic_user_profile);
            }
        }
    }

    /**
     * Builds HTML for fromHtml: direction, day label and time in bold in the accent colour, with
     * the connecting text in the regular colour. isToday picks which colour resource the bold
     * parts use.
     */
    public static String formatDirectionTimeText(Context context, boolean isToday, int direction, int when, String time) {
        String boldText;
        String regularText;
        String text;
        if (isToday) {
            // Masking off the alpha byte and printing six hex digits gives a "#RRGGBB" value that
            // HTML font colours accept, so 0xFF112233 becomes "#112233".
            boldText = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.P2)));
        } else {
            boldText = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.N1)));
        }
        regularText = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.N6)));
        text = "<b>" + " <font color=" + boldText + ">" + (direction == 0 ? context.getString(R.string.to_work) : context.getString(R.string.direction_home)) + "</font>" + " </b>" +
                "<font color=" + regularText + ">" + ", " + "</font>" + "<b>" + " <font color=" + boldText + ">" + Utils.getWhenString(context, when) + "</font>" + " </b>" +
                "<font color=" + regularText + ">" + " " + context.getString(R.string.ticket_at) + " " + "</font>" + "<b>" + " <font color=" + boldText + ">" + InternationalisationHelper.formatTimeHHMM(time, 3) + "</font>" + " </b>";
        return text;
    }

    /**
     * Returns the leave or return time for the calendar's weekday. It uses Calendar's numbering,
     * from 1 for Sunday to 7 for Saturday, and only days flagged "Y" are used.
     */
    public static String getTimeForCurrentDay(Calendar calendar, boolean isLeave) {
        String time = "";
        TravelTimes travelTimes = UserHelper.getTravelTimesForUser();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (travelTimes != null) {
            switch (day) {
                case 1: //Sunday
                    if (travelTimes.getSun_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getSun_leave();
                        } else {
                            time = travelTimes.getSun_return();
                        }
                    }
                    break;
                case 2: //Monday
                    if (travelTimes.getMon_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getMon_leave();
                        } else {
                            time = travelTimes.getMon_return();
                        }
                    }
                    break;
                case 3: //Tuesday
                    if (travelTimes.getTue_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getTue_leave();
                        } else {
                            time = travelTimes.getTue_return();
                        }
                    }
                    break;
                case 4: //Wednesday
                    if (travelTimes.getWed_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getWed_leave();
                        } else {
                            time = travelTimes.getWed_return();
                        }
                    }
                    break;
                case 5: //Thursday
                    if (travelTimes.getThu_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getThu_leave();
                        } else {
                            time = travelTimes.getThu_return();
                        }
                    }
                    break;
                case 6: //Friday
                    if (travelTimes.getFri_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getFri_leave();
                        } else {
                            time = travelTimes.getFri_return();
                        }
                    }
                    break;
                case 7: //Saturday
                    if (travelTimes.getSat_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getSat_leave();
                        } else {
                            time = travelTimes.getSat_return();
                        }
                    }
                    break;
            }
        }

        // Days turned off, missing travel times, or an empty stored time fall back to "09:00" for
        // leaving and "17:00" for returning.
        if (time == null || time.length() == 0) {
            if (isLeave) {
                time = "09:00";
            } else {
                time = "17:00";
            }
        }

        return time;
    }

    /**
     * Returns the following day's leave time at index 0, wrapping Saturday to Sunday. Index 1
     * holds the given calendar's own DAY_OF_WEEK number as text.
     */
    public static String[] getTimeAndDayOfWeekForNextDay(Calendar calendar) {
        String time = "";
        String[] returnArray = new String[2];
        TravelTimes travelTimes = UserHelper.getTravelTimesForUser();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        returnArray[1] = String.valueOf(day);
        if (travelTimes != null) {
            switch (day) {
                case 1: //Sunday
                    if (travelTimes.getMon_on().equals("Y")) {
                        time = travelTimes.getMon_leave();
                    }
                    break;
                case 2: //Monday
                    if (travelTimes.getTue_on().equals("Y")) {
                        time = travelTimes.getTue_leave();
                    }
                    break;
                case 3: //Tuesday
                    if (travelTimes.getWed_on().equals("Y")) {
                        time = travelTimes.getWed_leave();
                    }
                    break;
                case 4: //Wednesday
                    if (travelTimes.getThu_on().equals("Y")) {
                        time = travelTimes.getThu_leave();
                    }
                    break;
                case 5: //Thursday
                    if (travelTimes.getFri_on().equals("Y")) {
                        time = travelTimes.getFri_leave();
                    }
                    break;
                case 6: //Friday
                    if (travelTimes.getSat_on().equals("Y")) {
                        time = travelTimes.getSat_leave();
                    }
                    break;
                case 7: //Saturday
                    if (travelTimes.getSun_on().equals("Y")) {
                        time = travelTimes.getSun_leave();
                    }
                    break;
            }
        }

        // An off day, missing travel times or an empty stored value gives "09:00".
        if (time == null || time.length() == 0) {
            time = "09:00";
        }

        returnArray[0] = time;

        return returnArray;
    }

    /**
     * Uses a different weekday numbering than getTimeForCurrentDay: 1 is Monday and 7 is Sunday,
     * as in getWhenString. The value 10 means today and is delegated with the calendar. Any other
     * value, or missing travel times, gives "09:00" or "17:00".
     */
    public static String getTimeForSelectedDay(Calendar calendar, int weekDay, boolean isLeave) {
        String time = "";
        TravelTimes travelTimes = UserHelper.getTravelTimesForUser();
        if (travelTimes != null) {
            switch (weekDay) {
                case 10: //Today
                    time = getTimeForCurrentDay(calendar, isLeave);
                    break;
                case 1: //Monday
                    if (travelTimes.getMon_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getMon_leave();
                        } else {
                            time = travelTimes.getMon_return();
                        }
                    }
                    break;
                case 2: //Tuesday
                    if (travelTimes.getTue_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getTue_leave();
                        } else {
                            time = travelTimes.getTue_return();
                        }
                    }
                    break;
                case 3: //Wednesday
                    if (travelTimes.getWed_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getWed_leave();
                        } else {
                            time = travelTimes.getWed_return();
                        }
                    }
                    break;
                case 4: //Thursday
                    if (travelTimes.getThu_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getThu_leave();
                        } else {
                            time = travelTimes.getThu_return();
                        }
                    }
                    break;
                case 5: //Friday
                    if (travelTimes.getFri_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getFri_leave();
                        } else {
                            time = travelTimes.getFri_return();
                        }
                    }
                    break;
                case 6: //Saturday
                    if (travelTimes.getSat_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getSat_leave();
                        } else {
                            time = travelTimes.getSat_return();
                        }
                    }
                    break;
                case 7: //Sunday
                    if (travelTimes.getSun_on().equals("Y")) {
                        if (isLeave) {
                            time = travelTimes.getSun_leave();
                        } else {
                            time = travelTimes.getSun_return();
                        }
                    }
                    break;
                default:
                    if (isLeave) {
                        time = "09:00";
                    } else {
                        time = "17:00";
                    }

                    break;
            }
        }

        if (time == null || time.length() == 0) {
            if (isLeave) {
                time = "09:00";
            } else {
                time = "17:00";
            }
        }

        return time;
    }

    public static String getWhenString(Context context, int when) {
        String whenString = "";

        //0 - any day, 1 - 'MON', ..., 7 - 'SUN', 8 - 'Weekdays', 9 - 'Weekends'
        switch (when) {
            case 0:
                whenString = context.getString(R.string.direction_when_anyday);
                break;
            case 1:
                whenString = context.getString(R.string.csd_mon);
                break;
            case 2:
                whenString = context.getString(R.string.csd_tue);
                break;
            case 3:
                whenString = context.getString(R.string.csd_wed);
                break;
            case 4:
                whenString = context.getString(R.string.csd_thu);
                break;
            case 5:
                whenString = context.getString(R.string.csd_fri);
                break;
            case 6:
                whenString = context.getString(R.string.csd_sat);
                break;
            case 7:
                whenString = context.getString(R.string.csd_sun);
                break;
            case 8:
                whenString = context.getString(R.string.direction_when_weekdays);
                break;
            case 9:
                whenString = context.getString(R.string.direction_when_weekends);
                break;
            // Any other value, including 10, which prepareDirectionTimeText passes for today,
            // shows the "Today" label.
            default:
                whenString = context.getString(R.string.Today);
                break;
        }

        return whenString;
    }

    // direction - 0 - work, 1 - home
    // state - 0 - before leave time, 1 - between leave and return time, 2 - next day
    public static void prepareDirectionTimeText(Context context, Calendar todaysdate, int listenerHashCode, DiscoveryMapV2.DirectionTimeCallback directionTimeCallback) {
        // Decides the next trip by comparing "HH:mm" strings. This works lexicographically only
        // because the times are zero-padded 24-hour values.
        if (context != null) {
            int direction = 0;
            int state = 0;
            String time = "";
            int day = 10;
            // All three lookups run up front, although only the chosen branch uses its result.
            String timeLeave = getTimeForCurrentDay(todaysdate, true);
            String timeReturn = getTimeForCurrentDay(todaysdate, false);
            String[] nextDayLeaveTime = getTimeAndDayOfWeekForNextDay(todaysdate);
            SimpleDateFormat converter = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String currentTime = converter.format(todaysdate.getTime());

            // With leave 09:00 and return 17:00, 12:00 gives state 1, heading home at 17:00. At
            // 08:30, and at exactly 09:00, the next branch gives state 0, heading to work at
            // 09:00.
            if (timeLeave.compareTo(currentTime) < 0 && currentTime.compareTo(timeReturn) < 0) {
                direction = 1;
                state = 1;
                time = timeReturn;
            } else if (timeLeave.compareTo(currentTime) >= 0) {
                direction = 0;
                state = 0;
                time = timeLeave;
            } else {
                // After the return time, including exactly 17:00, the state becomes 2 and the next
                // day's leave time is used. day becomes index 1 of getTimeAndDayOfWeekForNextDay's
                // result instead of 10.
                direction = 0;
                state = 2;
                day = Integer.parseInt(nextDayLeaveTime[1]);
                time = nextDayLeaveTime[0];
            }

            // The callback fires only when one is given and listenerHashCode differs from the
            // computed state (0, 1 or 2); a matching value means no call.
            if (listenerHashCode != state && directionTimeCallback != null) {
                directionTimeCallback.onDirectionTimePrepared(state, direction, day, time);
            }
        }
    }

    /**
     * Works for any drawable type, at its intrinsic size, and returns null when the id yields no
     * drawable. A drawable with no intrinsic size reports -1, and createBitmap rejects that size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        return null;
    }

    /**
     * Converts with the daylight-saving-aware offset, then shows only the time for today, prefixes
     * the time with "yesterday" for yesterday, and otherwise shows date and time without the year.
     */
    public static String formatDateTime(Context context, String utcDate) {
        String formattedDate;
        String convertedDate = Utils.convertUTCToLocalTimeWithDaylightSaving(utcDate);
        if (InternationalisationHelper.isToday(convertedDate)) {
            formattedDate = InternationalisationHelper.formatDate(convertedDate, 1, 3);
        } else if (InternationalisationHelper.wasYesterday(convertedDate)) {
            formattedDate = context.getString(R.string.message_yesterday) + ", " + InternationalisationHelper.formatDate(convertedDate, 1, 3);
        } else {
            formattedDate = InternationalisationHelper.formatDateTimeNoYear(context, convertedDate);
        }

        return formattedDate;
    }

    /**
     * The view's window token tells the input method which window's keyboard to hide.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Maps the Scheduler type constants to readable names; any other value, including unknown
     * ones, maps to "TYPE_DISABLE". The case labels only compile because these constants are
     * compile-time ints.
     */
    public static String decodeWorkingHoursReminderType(int typePosition) {
        String decodedType;

        switch (typePosition) {
            case Scheduler.TYPE_DAY:
                decodedType = "TYPE_DAY";
                break;
            case Scheduler.TYPE_WEEK:
                decodedType = "TYPE_WEEK";
                break;
            case Scheduler.TYPE_TWO_WEEKS:
                decodedType = "TYPE_TWO_WEEKS";
                break;
            case Scheduler.TYPE_MONTH:
                decodedType = "TYPE_MONTH";
                break;
            case Scheduler.TYPE_YEAR:
                decodedType = "TYPE_YEAR";
                break;
            default:
                decodedType = "TYPE_DISABLE";
        }

        return decodedType;
    }

}
