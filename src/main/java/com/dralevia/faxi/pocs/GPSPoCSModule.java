/*
 * Keeps all tracking state in static fields, so every caller shares a single tracking session.
 * startController stores the context and an optional journey, registers a location-mode receiver,
 * starts fused location updates and, when a constant enables it, starts activity recognition;
 * stopController tears these down again. Each batch of locations is filtered by accuracy, turned
 * into FaxiTrax records tagged with the latest recognised activity, saved through UserHelper,
 * passed to the registered IGPSModule and checked against untriggered geofences. Activity results
 * arrive as broadcasts relayed by ActivityRecognitionReceiver and update the shared last-activity
 * fields that the mode string reads.
 */
package com.dralevia.faxi.pocs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.dralevia.faxi.geofence.GeofenceUtils;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A module which handles GPS location tracking and manual checking of geofences
 */

public class GPSPoCSModule {

    private final static String TAG = "GPSPoCSModule";

    /**
     * This listener is optional; while it is null, traxes are saved but not forwarded.
     */
    private static IGPSModule iGPSModuleHelper;

    private static LocationRequest mLocationRequest;
    private static FusedLocationProviderClient mFusedLocationProviderClient;
    private static LocationCallback mLocationCallback;
    /**
     * Set by startController, and read by every helper that registers receivers or gets Play
     * services clients.
     */
    private static Context mContext;
    private static BroadcastReceiver gpsStatusReceiver, activityRecognitionEventReceiver;
    private static ActiveJourney mActiveJourney;
    /**
     * Holds the ids of geofences that have been seen outside their radius; a geofence is triggered
     * manually only after its id is in this list.
     */
    private static List<String> geofenceUUIDsForManualTriggering = new ArrayList<>();

    private static PendingIntent mActivityRecognitionPendingIntent;
    /**
     * These hold the latest activity accepted by handleActivityRecognitionChange, its event time
     * and its confidence. Before any result arrives, the confidence of -1 yields the
     * MediumConfidence label.
     */
    private static String lastActivity = "Unknown";
    private static Long lastActivityTs = System.currentTimeMillis();
    private static int lastConfidence = -1;

    /**
     * Set the interface to be used for handling new traxes discovered
     */
    public static void setiGPSModuleHelper(IGPSModule helper) {
        iGPSModuleHelper = helper;
    }

    /**
     * Start GPS controller with optional active journey
     */
    public static void startController(Context context, ActiveJourney journey) {
        mContext = context;
        // A null journey keeps whatever journey was set before rather than clearing it.
        if (journey != null) {
            mActiveJourney = journey;
        }
        setupGpsStatusChangedReceiver();
        setupFusedLocationTracking();
        setupActivityRecognition();
    }

    /**
     * Stop all tracking and local receivers
     */
    public static void stopController() {
        if (Constants.IS_ACTIVITY_RECOGNITION_ENABLED) {
            disableActivityRecognition();
        }
        stopLocationTracking();
        Logger.debug(TAG, "stopping GPS controller...");
    }

    /**
     * Set the active journey that new locations are recorded for
     */
    public static void setActiveJourney(ActiveJourney activeJourney) {
        mActiveJourney = activeJourney;
    }

    private static void setupGpsStatusChangedReceiver() {
        gpsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A missing or empty action is ignored.
                if (action != null && !action.equals("")) {
                    Logger.info(TAG, "LOCATION RECEIVER, ACTION: " + action);
                    Logger.info(TAG, "LOCATION SETTINGS ENABLED: " + DeviceUtils.isLocationServiceEnabled(context));

                    // reprocess geofences on the main thread after a short delay
                    new Handler(Looper.getMainLooper()).postDelayed(() -> CommuteUtils.processGeofences(context), 2000);
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        // Registered with the stored context; stopLocationTracking unregisters it.
        mContext.registerReceiver(gpsStatusReceiver, filter);
    }

    private static void setupFusedLocationTracking() {
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        // Each batch the client delivers goes to handleNewLocationsFound on the looper given when
        // updates are requested.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                handleNewLocationsFound(locationResult.getLocations());
            }
        };
        // The request has to exist before updates are requested, because
        // requestFusedLocationUpdates passes mLocationRequest to the client.
        createFusedLocationRequest();
        requestFusedLocationUpdates();
    }

    private static void requestFusedLocationUpdates() {
        Logger.debug(TAG, "Requesting location updates");
        if (ConfigurationUtils.getGPSTrackingType(mContext) == StaticConstants.GPS_TRACKING_DISTANCE) {
            Logger.debug(TAG, "GPS_TRACKING_TYPE: GPS_TRACKING_DISTANCE");
            Logger.debug(TAG, "GPS_TRACKING_VALUE: " + ConfigurationUtils.getGPSTrackingValue(mContext) + "m");
        } else {
            Logger.debug(TAG, "GPS_TRACKING_TYPE: GPS_TRACKING_FREQUENCY");
            Logger.debug(TAG, "GPS_TRACKING_VALUE: " + ConfigurationUtils.getGPSTrackingValue(mContext) + "s");
        }
        try {
            // Callbacks arrive on the looper of the thread that calls startController.
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Logger.error(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    private static void createFusedLocationRequest() {
        mLocationRequest = new LocationRequest();
        if (ConfigurationUtils.getGPSTrackingType(mContext) == StaticConstants.GPS_TRACKING_DISTANCE) {
            // In distance mode the tracking value is a minimum displacement in metres, with a 5 s
            // interval alongside it.
            mLocationRequest.setSmallestDisplacement(ConfigurationUtils.getGPSTrackingValue(mContext));
            mLocationRequest.setInterval(5 * 1000); // 5 seconds interval alongside DISTANCE tracking
        } else {
            // In frequency mode the value is in seconds: 10 gives a 10,000 ms interval and a 5,000
            // ms fastest interval. The long literal keeps the multiplication in long arithmetic.
            mLocationRequest.setInterval(ConfigurationUtils.getGPSTrackingValue(mContext) * 1000L);
            mLocationRequest.setFastestInterval(mLocationRequest.getInterval() / 2);
        }
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private static void stopLocationTracking() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // tracking is stopped twice, so the failure is logged instead of propagated.
            mContext.unregisterReceiver(gpsStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Exception: " + e.toString());
        }
        if (mFusedLocationProviderClient != null) {
            try {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            } catch (SecurityException e) {
                e.printStackTrace();
                Logger.error(TAG, "stopLocationTracking() exception: " + e.toString());
            }
        }
    }

    private static void handleNewLocationsFound(List<Location> locations) {
        if (!locations.isEmpty()) {
            Logger.debug(TAG, locations.size() + " new locations found");
            if (mActiveJourney != null) {
                List<FaxiTrax> traxes = new ArrayList<>();
                // The mode is computed once per batch, so every trax in the batch shares the same
                // mode string.
                String mode = generateActivityModeString();
                for (Location location : locations) {
                    // Filter out locations with low accuracy
                    if (location.getAccuracy() <= 400.f) {
                        // Uses the same boot-to-wall-clock conversion as
                        // ActivityRecognitionReceiver, truncated to whole seconds: the current
                        // time in ns minus the time since boot, plus the fix's elapsed time.
                        double ts = TimeUnit.NANOSECONDS.toSeconds(System.currentTimeMillis() * 1000000 - SystemClock.elapsedRealtimeNanos() + location.getElapsedRealtimeNanos());
                        // A time earlier than the journey's delta would make the trax delta
                        // negative, so the current wall-clock second is used instead.
                        if (ts < mActiveJourney.getDelta()) {
                            Logger.error(TAG, "Location delta is negative. Recalculating with System.currentTimeMillis()");
                            ts = System.currentTimeMillis() / 1000L;
                        }

                        FaxiTrax faxiTrax = new FaxiTrax();
                        // Ids continue from the stored count for this trax id plus the number of
                        // traxes accepted so far, because saving happens only after the loop. For
                        // example, 10 stored traxes and three accepted fixes give ids 10, 11 and
                        // 12; skipped fixes use no id.
                        faxiTrax.setFid(UserHelper.getTraxCountForTraxId(String.valueOf(mActiveJourney.getTraxid())) + traxes.size());
                        faxiTrax.setDelta(ts - mActiveJourney.getDelta());
                        faxiTrax.setTraxid(String.valueOf(mActiveJourney.getTraxid()));
                        faxiTrax.setJid(String.valueOf(mActiveJourney.getJid()));
                        faxiTrax.setAccuracy(location.getAccuracy());
                        faxiTrax.setBearing(location.getBearing());
                        faxiTrax.setAltitude(location.getAltitude());
                        faxiTrax.setLat(location.getLatitude());
                        faxiTrax.setLng(location.getLongitude());
                        faxiTrax.setSpeed(location.getSpeed());
                        faxiTrax.setTs(ts);
                        faxiTrax.setDelivered(false);
                        faxiTrax.setMode(mode);

                        traxes.add(faxiTrax);
                        // Each accepted fix is checked against the geofences, so one batch can
                        // trigger several of them.
                        checkGeofencesForManualTriggering(location);

                    } else {
                        Logger.error(TAG, "Skipping this location since accuracy is: " + location.getAccuracy());
                    }
                }

                // The batch is saved and forwarded even when every fix was filtered out and the
                // list is empty.
                UserHelper.saveTraxes(traxes);

                if (iGPSModuleHelper != null) {
                    iGPSModuleHelper.onTraxDiscovered(traxes);
                }
            } else {
                Logger.error(TAG, "No active journey in database!");
            }
        } else {
            Logger.error(TAG, "handleNewLocationsFound was called, but the list is EMPTY!");
        }
    }

    /**
     * Check the distance between the current location and untriggered geofences; a geofence seen
     * outside its radius is triggered manually once the location gets inside it
     */
    private static void checkGeofencesForManualTriggering(Location location) {
        List<FaxiGeofence> faxiGeofences = UserHelper.getUntriggeredGeofeces();
        if (faxiGeofences.size() > 0) {
            for (FaxiGeofence fg : faxiGeofences) {
                Location fenceLoc = new Location("");
                fenceLoc.setLatitude(fg.getLat());
                fenceLoc.setLongitude(fg.getLng());
                float distance = fenceLoc.distanceTo(location);
                float radius = fg.getRadius();
                // distanceTo returns metres, and it is compared directly with the fence radius; a
                // fence becomes eligible only once a fix lands outside it.
                if (distance > radius) {
                    if (!geofenceUUIDsForManualTriggering.contains(fg.getId())) {
                        Logger.debug(TAG, "Distance: " + distance + " is bigger than radius: " + radius + " Trying to add the geofence to the list");
                        geofenceUUIDsForManualTriggering.add(fg.getId());
                    }
                }
                // Triggering needs both a fix inside the radius now and an earlier fix outside it,
                // so a fence whose first seen fix is already inside is not triggered here. A
                // distance equal to the radius counts as inside.
                if (distance <= radius) {
                    if (geofenceUUIDsForManualTriggering.contains(fg.getId())) {
                        Logger.debug(TAG, "Distance: " + distance + " is smaller than radius: " + radius + " Triggering the geofence manually");
                        GeofenceUtils.handleGeofenceEntered(mContext, fg);
                    }
                }
            }

        } else {
            Logger.debug(TAG, "Can't manually check geofences, size is 0");
        }
    }

    private static void setupActivityRecognition() {
        if (Constants.IS_ACTIVITY_RECOGNITION_ENABLED) {
            // Reads the extras sent by ActivityRecognitionReceiver; a missing type or confidence
            // becomes -1, and a missing time becomes the time of receipt.
            activityRecognitionEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG, "ActivityTransition detected!");
                    long ts = System.currentTimeMillis();
                    if (intent != null) {
                        int type = intent.hasExtra("activity_type") ? intent.getIntExtra("activity_type", -1) : -1;
                        int confidence = intent.hasExtra("confidence") ? intent.getIntExtra("confidence", -1) : -1;
                        long eventTs = intent.hasExtra("ts") ? intent.getLongExtra("ts", -1) : ts;

                        handleActivityRecognitionChange(type, confidence, eventTs);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("activity_recognition");
            // From Android 13 the receiver is registered as not exported; the sender also
            // restricts its broadcasts to this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(activityRecognitionEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(activityRecognitionEventReceiver, filter);
            }

            // Play services fires this PendingIntent at ActivityRecognitionReceiver, which
            // re-broadcasts the result to the receiver registered above.
            Intent intent = new Intent(mContext, ActivityRecognitionReceiver.class);
            mActivityRecognitionPendingIntent = PendingIntent.getBroadcast(mContext, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            ActivityRecognitionClient mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
            // Asks for detections about every 15,000 ms; the outcome of the task is only logged.
            Task<Void> voidTask = mActivityRecognitionClient.requestActivityUpdates(15 * 1000, mActivityRecognitionPendingIntent);
            voidTask.addOnSuccessListener(aVoid -> Logger.debug(TAG, "Activity recognition registered successfully!"));
            voidTask.addOnFailureListener(e -> {
                e.printStackTrace();
                Logger.error(TAG, "Failed to register activity recognition: " + e.toString());
            });
        }
    }

    private static void handleActivityRecognitionChange(int type, int confidence, long ts) {
        // Results with a confidence of 40 or below are only logged and leave the stored activity,
        // time and confidence unchanged; transition broadcasts carry -1 and always end up here.
        if (confidence > 40) {
            lastConfidence = confidence;
            // The time and confidence update even for TILTING, which keeps the previous label.
            lastActivityTs = ts;
            switch (type) {
                case DetectedActivity.IN_VEHICLE:
                    lastActivity = "Automotive";
                    break;
                case DetectedActivity.ON_BICYCLE:
                    lastActivity = "Cycling";
                    break;
                case DetectedActivity.ON_FOOT:
                    lastActivity = "Walking";
                    break;
                case DetectedActivity.STILL:
                    lastActivity = "Stationary";
                    break;
                case DetectedActivity.TILTING:
                    // keep the previous activity
                    break;
                // RUNNING and WALKING both map to Walking, the same as ON_FOOT.
                case DetectedActivity.RUNNING:
                    lastActivity = "Walking";
                    break;
                case DetectedActivity.WALKING:
                    lastActivity = "Walking";
                    break;
                // This covers UNKNOWN and the -1 used when the type extra is missing.
                default:
                    lastActivity = "Unknown";
                    break;
            }
        }
        Logger.debug(TAG, "Activity mode changed type: " + lastActivity + ", confidence: " + confidence);
    }

    private static String generateActivityModeString() {
        if (Constants.IS_ACTIVITY_RECOGNITION_ENABLED) {
            // A confidence above 70 gives HighConfidence and anything else MediumConfidence; for
            // example, a Walking result at 80 gives Walking_(HighConfidence)_ followed by the
            // formatted time.
            String confidenceLevel = lastConfidence > 70 ? "HighConfidence" : "MediumConfidence";
            return lastActivity + "_(" + confidenceLevel + ")_" + Utils.generateActivityRecognitionTs(lastActivityTs);
        } else {
            // Without activity recognition the label is fixed, and the time is the moment of the
            // call.
            return "Unknown_(N/A)_" + Utils.generateActivityRecognitionTs(System.currentTimeMillis());
        }
    }

    private static void disableActivityRecognition() {
        try {
            mContext.unregisterReceiver(activityRecognitionEventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Exception: " + e.toString());
        }

        // This is null if activity recognition was never set up.
        if (mActivityRecognitionPendingIntent != null) {
            ActivityRecognitionClient mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
            mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent)
                    .addOnSuccessListener(aVoid -> {
                        Logger.debug(TAG, "Activity recognition disabled successfully!");
                        // The PendingIntent is cancelled only after Play services confirms the
                        // removal.
                        mActivityRecognitionPendingIntent.cancel();
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        Logger.error(TAG, "Error disabling activity recognition: " + e.toString());
                    });
        }
    }

    /**
     * Implemented by the object passed to setiGPSModuleHelper; it receives each batch after the
     * batch has been saved.
     */
    public interface IGPSModule {
        void onTraxDiscovered(List<FaxiTrax> traxes);
    }
}
