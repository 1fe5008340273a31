/*
 * Runs as a foreground Android service for one journey: on creation it reads the transport mode
 * and any running journey, builds a ProximityObject for this user and, for modes 0 and 1, starts
 * NearbyHelper and/or BLEHelperV2 discovery, reporting matching users as local broadcasts. When a
 * trax ID is known it also starts GPSPoCSModule verification, whose callback re-sends unsent trax
 * at most every 300 seconds and stops the journey once its estimated arrival has passed. A local
 * receiver lets other components supply the trax ID, restart discovery, change the ongoing
 * notification or stop GPS tracking. The static fields activeJourney and lastTs are shared by
 * every instance in the process, and isActive is true between onCreate and onDestroy.
 */
package com.dralevia.faxi.pocs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.proximityHelpers.BLEHelperV2;
import com.dralevia.faxi.pocs.proximityHelpers.NearbyHelper;
import com.dralevia.faxi.utils.NotificationSystem;
import com.dralevia.faxi.utils.PreparingText;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.util.List;

public class SimplePoCSService extends Service {

    /**
     * Set true at the end of onCreate and false in onDestroy, so other code can check for a live
     * instance without binding.
     */
    public static boolean isActive;
    private static final String TAG = "SimplePoCSService";
    /**
     * Returned from onBind so bound clients reach this instance through getService and can call
     * its public methods directly.
     */
    private final IBinder binder = new SimplePoCSServiceBinder();
    public static final String UPDATE_NOTIFICATION_USER_FOUND = "UPDATE_NOTIFICATION_USER_FOUND";
    public static final String UPDATE_NOTIFICATION_USER_JOINED = "UPDATE_NOTIFICATION_USER_JOINED";
    public static final String UPDATE_NOTIFICATION_STATE_DEFAULT = "UPDATE_NOTIFICATION_STATE_DEFAULT";
    public static final String USER_FOUND_BROADCAST = "USER_FOUND_BROADCAST";
    public static final String USER_LOST_BROADCAST = "USER_LOST_BROADCAST";
    public static final String SEND_TRAX_BROADCAST = "SEND_TRAX_BROADCAST";
    public static final String STOP_TRACKING = "STOP_TRACKING";
    public static final String RESTART_SEARCH_DISCOVERY_BROADCAST = "RESTART_SEARCH_DISCOVERY_BROADCAST";
    public static final String SERVICE_STARTED_BROADCAST = "SERVICE_STARTED_BROADCAST";
    public static final String SERVICE_ENDED_BROADCAST = "SERVICE_ENDED_BROADCAST";
    public static final String CONNECTION_FAILED_BROADCAST = "CONNECTION_FAILED_BROADCAST";
    /**
     * Milliseconds (30 seconds) a passenger waits for a matching discovery before
     * CONNECTION_FAILED_BROADCAST is sent; read only in generateProximityObject.
     */
    private long TIMEOUT = 30000;
    public static final String TIME_OUT_BROADCAST = "TIME_OUT_BROADCAST";
    public static final String BLUETOOTH_FAILED_BROADCAST = "BLUETOOTH_FAILED_BROADCAST";


    private ProximityObject proximityObject;
    /**
     * Static, so it is shared across instances; filled from the running journey in onCreate, from
     * the trax ID in setTraxID, or lazily in the GPS callback and generateProximityObject.
     */
    private static ActiveJourney activeJourney;
    private String traxID; // Could have a previous value in case the service starts from a commute recovery
    /**
     * 0 makes the user a driver (isDriver); 0 and 1 both turn on proximity discovery, while any
     * other value skips discovery, the Bluetooth receiver and the passenger timeout.
     */
    private int transportMode;

    /**
     * Created only for passengers in generateProximityObject, so it stays null for drivers and
     * every use is guarded by a null check.
     */
    private Handler handler;
    private Runnable runnable;
    private int oid;
    private boolean isDriver;

    public static final int STATE_DEFAULT = 1;
    public static final int STATE_USER_FOUND = 2;
    public static final int STATE_USER_JOINED = 3;
    /**
     * Remembered so a later USER_FOUND update can tell whether a join has already happened.
     */
    private int lastState = STATE_DEFAULT;
    private String joinedUserName = "";

    // Check how much time has passed since the last unsent trax was sent
    private static long lastTs = System.currentTimeMillis() / 1000;

    // Receives trax, discovery restart, notification update and stop tracking commands
    private BroadcastReceiver pocsReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. For SEND_TRAX_BROADCAST, setTraxID runs before
        // transportMode is updated, so verification starts with the journey looked up from the ID;
        // a missing transportMode extra becomes 0, the driver mode.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SEND_TRAX_BROADCAST.equals(intent.getAction())) {
                Logger.debug("SimplePoCSService", "traxID " + intent.getStringExtra("traxID"));
                setTraxID(intent.getStringExtra("traxID"));
                transportMode = intent.getIntExtra("transportMode", 0);
            } else if (RESTART_SEARCH_DISCOVERY_BROADCAST.equals(intent.getAction())) {
                // Restart requests are ignored for modes without proximity discovery.
                if (transportMode == 0 || transportMode == 1) {
                    resetSearchDiscovery();
                }
            } else if (UPDATE_NOTIFICATION_USER_JOINED.equals(intent.getAction())) {
                // The name is also stored by setupForeground so later found events keep showing
                // it.
                setupForeground(STATE_USER_JOINED, intent.getStringExtra("name"));
            } else if (UPDATE_NOTIFICATION_USER_FOUND.equals(intent.getAction())) {
                setupForeground(STATE_USER_FOUND, "");
            } else if (UPDATE_NOTIFICATION_STATE_DEFAULT.equals(intent.getAction())) {
                setupForeground(STATE_DEFAULT, "");
            } else if (STOP_TRACKING.equals(intent.getAction())) {
                // Stops only the GPS controller; proximity discovery, the notification and the
                // service itself keep running.
                com.dralevia.faxi.pocs.GPSPoCSModule.stopController();
            }
        }
    };
    /**
     * Null unless registerBleStateChangeReceiver ran, which happens only when discovery was set up
     * in onCreate.
     */
    private BroadcastReceiver bluetoothStateChangedReceiver;

    /**
     * Hands bound clients the enclosing service instance.
     */
    public class SimplePoCSServiceBinder extends Binder {
        public SimplePoCSService getService() {
            return SimplePoCSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Installs callback objects into the static setters of NearbyHelper and BLEHelperV2 and then
     * starts discovery, so it needs proximityObject to be built first. Both callbacks behave the
     * same on discovery: a matching user is broadcast and, for a passenger, the pending timeout is
     * cancelled.
     */
    public void setupProximityServices() {
        NearbyHelper.INearbyHelper nearbyHelper = new NearbyHelper.INearbyHelper() {
            @Override
            public void onNearbyInitError(String errorMessage) {
                Logger.error(TAG, "Nearby - onNearbyInitError");
                // Reuses the action the passenger timeout sends, so listeners treat an init
                // failure the same as no match found.
                Intent intent = new Intent(CONNECTION_FAILED_BROADCAST);
                LocalBroadcastManager.getInstance(SimplePoCSService.this).sendBroadcast(intent);
            }

            @Override
            public void onUserDiscovered(ProximityObject discoveredProximityObject) {
                // Check if discovery is correct first
                if (Utils.isUserMatching(SimplePoCSService.this, discoveredProximityObject)) {
                    // Only discoveries that Utils.isUserMatching accepts reach listeners; others
                    // are dropped silently.
                    sendUserFoundBroadcast(discoveredProximityObject);
                    // Cancelling the timeout stops CONNECTION_FAILED_BROADCAST from firing after a
                    // successful match.
                    if (!isDriver && handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
            }

            @Override
            public void onUserLost(ProximityObject lostProximityObject) {

            }
        };
        // Static setter, so the helper calls back whichever service registered last.
        NearbyHelper.setNearbyHelper(nearbyHelper);

        BLEHelperV2.IBLEHelper bleHelper = new BLEHelperV2.IBLEHelper() {

            @Override
            public void onBLEInitError(String errorMessage) {
                Logger.error(TAG, "BLE - onBLEInitError");
                Intent intent = new Intent(BLUETOOTH_FAILED_BROADCAST);
                LocalBroadcastManager.getInstance(SimplePoCSService.this).sendBroadcast(intent);
                // Besides the failure broadcast, drivers get a separate notification built from
                // the QR code strings whose tap opens NavigationActivity with
                // "appop=qrCodeNotification".
                if (isDriver) {
                    NotificationSystem.showNotification(SimplePoCSService.this, NavigationActivity.class, R.drawable.ic_notification_small,
                            R.drawable.ic_notification_large, getString(R.string.qr_code_notification_title),
                            PreparingText.ReplaceNewLineSymbol(getString(R.string.qr_code_notification_description)),
                            "appop=qrCodeNotification", -1, 2);
                }
            }

            @Override
            public void onUserDiscovered(ProximityObject discoveredProximityObject) {
                if (Utils.isUserMatching(SimplePoCSService.this, discoveredProximityObject)) {
                    sendUserFoundBroadcast(discoveredProximityObject);
                    if (!isDriver && handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
            }

            @Override
            public void onUserLost(ProximityObject lostProximityObject) {

            }
        };
        BLEHelperV2.setIbleHelper(bleHelper);

        startProximityServices();
    }

    /**
     * Picks the helpers from two static flags; when neither flag is set, both run. It does not
     * stop helpers already running, so callers such as resetSearchDiscovery stop them first.
     */
    private void startProximityServices() {
        if (StaticConstants.NEARBY_OLNY) {
            NearbyHelper.startNearby(SimplePoCSService.this, proximityObject);
        } else if (StaticConstants.BLE_OLNY) {
            BLEHelperV2.startBLEHelper(SimplePoCSService.this, proximityObject, activeJourney);
        } else {
            NearbyHelper.startNearby(SimplePoCSService.this, proximityObject);
            // BLE starts 2000 ms after Nearby, using a Handler bound to the calling thread's
            // looper.
            new Handler().postDelayed(() -> BLEHelperV2.startBLEHelper(SimplePoCSService.this, proximityObject, activeJourney), 2000);
        }
    }


    /**
     * Order matters: the foreground notification and local receiver come first, transportMode and
     * activeJourney must be final before generateProximityObject derives isDriver from them, and
     * discovery needs that object. For example, prefs mode 1 with no running journey gives a
     * passenger with a posted timeout and discovery, but no verification because traxID stays
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug(TAG, "onCreate");

        // Enters the foreground immediately with the default notification.
        setupForeground(STATE_DEFAULT, "");

        // Registering intent from button to go back and restart discovery mode
        registerReceiver();

        SharedPreferences pref = getSharedPreferences("Journey_info_shared_prefs", MODE_PRIVATE);
        // A missing preference yields 0, which generateProximityObject treats as a driver.
        transportMode = pref.getInt("SHARED_PREF_TRANSPORT_MODE", 0);

        activeJourney = UserHelper.getRunningJourney();
        // A running journey overrides the stored mode and supplies the trax ID.
        if (activeJourney != null) {
            traxID = String.valueOf(activeJourney.getTraxid());
            transportMode = activeJourney.getType();
        }

        /*
         * ProximityObject Registration
         */
        generateProximityObject();

        // A driver without a journey has a null proximityObject, so no discovery or Bluetooth
        // receiver is set up.
        if ((transportMode == 0 || transportMode == 1) && proximityObject != null) {

            setupProximityServices();

            /*
             * Restart or stop proximity services when the Bluetooth state changes
             */
            registerBleStateChangeReceiver();
        }

        //Starting GPS & trip state service
        if (traxID != null && !traxID.equals("")) {
            // Without a running journey this waits for SEND_TRAX_BROADCAST, whose handler calls
            // setTraxID and starts verification then.
            startVerificationServices();
        }


        isActive = true;

        Intent intent = new Intent(SERVICE_STARTED_BROADCAST);
        // Listeners receive the mode that was finally chosen, after any journey override.
        intent.putExtra("transportMode", transportMode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Registered through the platform receiver, not LocalBroadcastManager, because adapter state
     * changes are system broadcasts. STATE_ON restarts discovery, and STATE_TURNING_OFF stops both
     * helpers before the adapter goes down; a missing state extra reads as ERROR and is only
     * logged.
     */
    private void registerBleStateChangeReceiver() {
        bluetoothStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.debug(TAG, "Bluetooth is off");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.debug(TAG, "Bluetooth is turning on...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.debug(TAG, "Bluetooth is on");
                            startProximityServices();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.debug(TAG, "Bluetooth is turning off...");
                            NearbyHelper.disableNearby(SimplePoCSService.this);
                            BLEHelperV2.stopBLEHelper();
                            break;
                        case BluetoothAdapter.ERROR:
                        default:
                            Logger.error(TAG, "There is an error with BluetoothAdapter");
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateChangedReceiver, filter);
    }

    /**
     * Setting up foreground service with notification to avoid service kills by OS as much as possible
     */
    public void setupForeground(int state, String otherUserName) {
        // Tapping the notification opens NavigationActivity with the "appop=openCarpoolStatus"
        // data, which the inline comment ties to the carpool status screen.
        Intent notificationIntent = new Intent(this, NavigationActivity.class);
        notificationIntent.setData(Uri.parse("appop=openCarpoolStatus"));        // To go back to Carpool Status Screen
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_notification_large);

        String text = "";
        String title = "";

        // A state outside the three constants leaves title and text as empty strings.
        switch (state) {
            case STATE_DEFAULT:
                title = getString(R.string.default_notification_title);
                text = getString(R.string.default_notification_description);
                break;
            case STATE_USER_FOUND:
                // A found event after a join keeps the joined text instead of going back to
                // discovery text. The name is the one recorded at the join, since the receiver
                // passes "" for found events.
                if (lastState != STATE_USER_JOINED) {
                    // A driver's found notification shows the same text as the default state.
                    if (isDriver) {    // DRIVER VIEW
                        title = getString(R.string.default_notification_title);
                        text = getString(R.string.default_notification_description);
                    } else {
                        title = getString(R.string.discover_people_tittle_third);
                        text = getString(R.string.discover_people_description_third);
                    }
                } else {
                    title = getString(R.string.user_joined_notification_title);
                    // Example: a join with name N, then a found event, still shows the joined text
                    // with N, because the stored joinedUserName is used, not the empty argument.
                    text = getString(R.string.user_joined_notification_description).replace("{NAME}", joinedUserName);
                }
                break;
            case STATE_USER_JOINED:
                // Saved so the USER_FOUND branch can rebuild the joined text later.
                joinedUserName = otherUserName;
                title = getString(R.string.user_joined_notification_title);
                text = getString(R.string.user_joined_notification_description).replace("{NAME}", otherUserName);
                break;
        }

        // Updated only after the switch, so the USER_FOUND branch compares against the previous
        // state.
        lastState = state;

        // setOnlyAlertOnce keeps updates silent after the first alert, and setOngoing stops the
        // user from swiping the notification away.
        Notification notification = new NotificationCompat.Builder(this, NotificationSystem.getNotificationChannel(this))
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setTicker(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(icon)
                .setColor(getResources().getColor(R.color.N10))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // The same id 1 on every call replaces the existing notification instead of adding
        // another.
        startForeground(1, notification);
    }

    /**
     * Tears down in a fixed order: GPS, both proximity helpers, the Bluetooth receiver, the
     * passenger timeout, then the end broadcast and the local receiver, and finally the
     * notification.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        com.dralevia.faxi.pocs.GPSPoCSModule.stopController();

        NearbyHelper.disableNearby(this);

        try {
            // Caught so a failure inside the BLE helper does not skip the rest of the teardown.
            BLEHelperV2.stopBLEHelper();
        }catch (Exception e){
            Logger.error(TAG, "Exception: " + e.toString());
            e.printStackTrace();
        }

        isActive = false;

        try {
            // The catch covers the case where this receiver was never registered, as with modes
            // other than 0 and 1.
            unregisterReceiver(bluetoothStateChangedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.error(TAG, "IllegalArgumentException: " + e.toString());
        }

        if (handler != null) {
            // Removes a still pending passenger timeout so it cannot broadcast after the service
            // has ended.
            handler.removeCallbacks(runnable);
        }

        Intent intent = new Intent(SERVICE_ENDED_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Unregistering intent from button
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pocsReceiver);

        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Installs the GPS callback and starts the controller and BLE verification with the current
     * activeJourney, which may still be null. It can run both from onCreate and from each
     * setTraxID call.
     */
    public void startVerificationServices() {
        /*
         * GPS Recovered
         */
        GPSPoCSModule.IGPSModule iGpsModule = new GPSPoCSModule.IGPSModule() {
            @Override
            public void onTraxDiscovered(List<FaxiTrax> unsentTraxes) {
                // Seconds, matching the unit of the static lastTs.
                long now = System.currentTimeMillis() / 1000;

                // Resolves the journey lazily when only the trax ID is known.
                if (activeJourney == null) {
                    if (traxID != null) {
                        activeJourney = UserHelper.getActiveJourneyFromTraxID(Integer.parseInt(traxID));
                    }
                }

                // Throttles re-sends to one per 300 seconds across all instances. Example: lastTs
                // 1000 and now 1200 gives 200, so it skips; at now 1301 it sends and lastTs
                // becomes 1301.
                if (now - lastTs > 300 && activeJourney != null) {
                    // Update last time
                    lastTs = now;

                    CommuteUtils.checkUnsentTrax(SimplePoCSService.this, String.valueOf(activeJourney.getTraxid()));
                } else {
                    Logger.debug(TAG, "Less than 5 minutes since last trax was sent or Active journey == null: " + (activeJourney == null));
                }

                // Checking if journey is inside active period
                if (activeJourney != null && activeJourney.getEstimatedArrival() < System.currentTimeMillis()) {
                    Logger.debug(TAG, "Journey is outside active period. Trying to stop it...");
                    CommuteUtils.stopJourney(SimplePoCSService.this, "NEW-TRAX-TIMEOUT-STOP");
                }
            }
        };
        // Static setter, so only the most recently installed callback receives trax.
        GPSPoCSModule.setiGPSModuleHelper(iGpsModule);
        com.dralevia.faxi.pocs.GPSPoCSModule.startController(this, activeJourney);

        /*
         * BLE Recovered
         */
        BLEHelperV2.startVerificationServices(activeJourney);
    }

    /**
     * The ID must parse as an int, since Integer.parseInt throws NumberFormatException otherwise.
     * The lookup replaces any journey already held, then verification is started again.
     */
    public void setTraxID(String traxID) {
        Logger.debug(TAG, "Setting traxID " + traxID);
        this.traxID = traxID;
        activeJourney = UserHelper.getActiveJourneyFromTraxID(Integer.parseInt(traxID));

        // Setting up verification services
        startVerificationServices();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // re-reads the stored mode and running journey.
        return START_STICKY;
    }

    private void sendUserFoundBroadcast(ProximityObject discoveredProximityObject) {
        Intent intent = new Intent(USER_FOUND_BROADCAST);
        // The discovered object is sent in serialized form, produced by generateAdvertisementData,
        // under the "proximityObject" extra.
        intent.putExtra("proximityObject", ProximityObject.generateAdvertisementData(discoveredProximityObject));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Function to generate proximity object needed to start searching for
     */
    private void generateProximityObject() {
        // Must run after transportMode is final, since isDriver is derived from it here.
        SharedPreferences pref = getSharedPreferences("Journey_info_shared_prefs", MODE_PRIVATE);
        isDriver = (transportMode == 0);
        // Defaults to -1 when the preference is absent.
        oid = pref.getInt("SHARED_PREF_OID", -1);

        User user = UserHelper.getUser();
        int uid = -1;
        if (user != null) {
            // The user ID is stored as a string and must be numeric; with no user, uid stays -1.
            uid = Integer.parseInt(user.getId());
        }

        // A driver's object carries the journey's organisation, tag, auto-accept flag, PIN and
        // contribution; with no journey it stays null and discovery is skipped.
        if (isDriver) {
            if (activeJourney == null) {
                if (traxID != null) {
                    activeJourney = UserHelper.getActiveJourneyFromTraxID(Integer.parseInt(traxID));
                }
            }

            if (activeJourney != null) {
                proximityObject = new ProximityObject(uid, activeJourney.getOid(), activeJourney.getDriver(), activeJourney.getTag(),
                        activeJourney.getAutoAccept(), activeJourney.getPin(), Double.valueOf(activeJourney.getContribution()));

                String secretKey = activeJourney.getSecretKey();
                // Encryption is applied only for a non-null, non-empty secret key.
                if (secretKey != null && !secretKey.equals("")) {
                    proximityObject.setEncryption(secretKey);
                }
            }

        } else {

            Organisation organisation = UserHelper.getSelectedOrganisation();
            int oid = -1;
            if (organisation != null) {
                oid = organisation.getId();
            }
            // A passenger's object carries only the user ID, the selected organisation ID (-1 if
            // none) and the driver flag.
            proximityObject = new ProximityObject(uid, oid, isDriver, null, null, null, null);

            // Passengers get a discovery timeout
            handler = new Handler();
            // Fires CONNECTION_FAILED_BROADCAST unless a matching discovery removes it first.
            runnable = () -> {
                Intent intent = new Intent(CONNECTION_FAILED_BROADCAST);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            };

            /*
             * Timeout only if BLE or Nearby is turned on
             */
            if (transportMode == 0 || transportMode == 1) {
                // Inside the passenger branch transportMode is never 0, so the timeout is posted
                // only for mode 1.
                handler.postDelayed(runnable, TIMEOUT);
            }
        }
    }

    /**
     * Stops both helpers and restarts them with the existing proximityObject; a null object, as
     * for a driver without a journey, leaves discovery off.
     */
    public void resetSearchDiscovery() {
        Logger.debug(TAG, "resetSearchDiscovery");

        NearbyHelper.disableNearby(SimplePoCSService.this);
        BLEHelperV2.stopBLEHelper();

        if (proximityObject != null) {
            startProximityServices();
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process reach
     * pocsReceiver.
     */
    private void registerReceiver() {
        // Registering intent from button to go back and restart discovery
        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_TRAX_BROADCAST);
        filter.addAction(RESTART_SEARCH_DISCOVERY_BROADCAST);
        filter.addAction(UPDATE_NOTIFICATION_USER_JOINED);
        filter.addAction(UPDATE_NOTIFICATION_STATE_DEFAULT);
        filter.addAction(UPDATE_NOTIFICATION_USER_FOUND);
        filter.addAction(STOP_TRACKING);
        LocalBroadcastManager.getInstance(this).registerReceiver(pocsReceiver, filter);
    }

}
