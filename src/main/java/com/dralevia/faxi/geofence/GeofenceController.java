package com.dralevia.faxi.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for controlling geofences
 * Geofences are used to detect arrival to the final destination
 *
 * Geofence is registered using Google's GeofencingClient
 */

public class GeofenceController {

    private final String TAG = "GeofenceController";
    /**
     * Static, so every controller shares one client, bound to the context passed to the first
     * constructor call.
     */
    private static GeofencingClient mGeofencingClient;
    private static GeofenceController instance;
    private PendingIntent mGeofencePendingIntent;
    private Context context;

    /**
     * Later controllers only store their own context; the shared client is created once.
     */
    public GeofenceController(Context context) {
        this.context = context;
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(context);
        }
    }

    /**
     * Each call replaces the shared instance with a new controller.
     */
    public static void init(Context context) {
        instance = new GeofenceController(context);
    }

    /**
     * Returns null until init has run at least once.
     */
    public static GeofenceController getInstance() {
        return instance;
    }

    /**
     * Add list of geofences
     *
     * @param list - list of geofences to register
     */
    public void addGeofences(List<FaxiGeofence> list, Context context) {

        // Check if instance exists
        if (instance == null) {
            // This only restores the shared instance for later getInstance callers; the rest of
            // this call keeps using this object.
            GeofenceController.init(this.context);
        }

        // Check for location permission and if not - request it
        if (!DeviceUtils.checkLocationPermission(context) && context instanceof Activity) {
            // Registration below runs whether or not permission was granted here.
            DeviceUtils.checkAndRequestLocationPermissions((Activity) context);
        }

        // Register geofences if there is at least one on the list
        if (list.size() > 0) {

            // Completes asynchronously. Both outcomes persist the list, flagged with whether
            // registration worked, so the database always holds what was attempted.
            mGeofencingClient.addGeofences(getAddGeofencingRequests(list), getGeofencePendingIntent())
                    .addOnSuccessListener(aVoid -> {
                        Logger.info(TAG, "Geofences registered successfully");
                        saveGeofences(list, true);
                    })
                    .addOnFailureListener(e -> {
                        Logger.error(TAG, "Registering geofence failed: " + e.getMessage());
                        // Save as unregistered
                        saveGeofences(list, false);
                    });

        } else {
            // An empty list is neither registered nor saved.
            Logger.error(TAG, "Geofence list to add is empty.");
        }
    }

    /**
     * Remove list of geofences
     *
     * @param list - list of geofences to remove
     */
    public void removeGeofences(List<FaxiGeofence> list, Context context) {

        // Check if instance exists
        if (instance == null) {
            GeofenceController.init(this.context);
        }

        // Check if we have permission and remove geofences if there is at least one on the list
        if (DeviceUtils.checkLocationPermission(context) && list.size() > 0) {

            // Removal uses request IDs, which are the entity ids, not the PendingIntent.
            mGeofencingClient.removeGeofences(getGeofenceIds(list))
                    .addOnSuccessListener(aVoid -> {
                        Logger.info(TAG, "Geofences removed successfully");
                        deleteGeofences(list);
                    })
                    .addOnFailureListener(e -> {
                        // Local rows are deleted even when system removal fails, so the database
                        // stops tracking them either way.
                        Logger.error(TAG, "Removing geofence failed: " + e.getMessage());
                        // Delete geofence from local database
                        deleteGeofences(list);
                    });

        } else {
            // Without permission nothing is removed and the database rows stay.
            Logger.error(TAG, "Geofence list to remove is empty or permission is not granted.");
        }
    }

    /**
     * Saves list of geofences to database
     * Sets isRegistered field based on registration status
     *
     * @param list - list of geofences
     * @param status - registration status
     */
    private void saveGeofences(List<FaxiGeofence> list, boolean status) {
        Logger.debug(TAG, "Saving geofences, count: " + list.size());
        if (list.size() > 0) {
            // This changes the caller's entities before they are saved.
            for (FaxiGeofence g : list) {
                g.setRegistered(status);
            }
            UserHelper.createOrUpdateGeofences(list);
        }
    }

    /**
     * Deletes list of geofences from database
     *
     * @param list - list of geofences
     */
    private void deleteGeofences(List<FaxiGeofence> list) {
        Logger.debug(TAG, "Removing geofences, count: " + list.size());
        if (list.size() > 0) {
            UserHelper.deleteGeofences(list);
        }
    }

    /**
     * Returns geofence id as a list
     *
     * @param list - list of {@link FaxiGeofence}
     * @return geofence id as list of {@link String}
     */
    private List<String> getGeofenceIds(List<FaxiGeofence> list) {
        List<String> mGeofenceIdsList = new ArrayList<>();
        for (FaxiGeofence g : list) {
            // These must equal the request IDs used at registration, because GeofenceIntentService
            // looks entities up by them.
            mGeofenceIdsList.add(g.getId());
        }
        return mGeofenceIdsList;
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceIntentService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every registration deliver to the same
        // GeofenceIntentService PendingIntent.
        mGeofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Returns a GeofencingRequest for registering
     *
     * @param list - list of geofences to register
     * @return request containing the given geofences
     */
    private GeofencingRequest getAddGeofencingRequests(List<FaxiGeofence> list) {
        List<Geofence> geofenceList = new ArrayList<>();

        for (FaxiGeofence g : list) {
            geofenceList.add(g.geofence());
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A fence the device is already inside reports dwell, not enter. GeofenceIntentService
        // accepts dwell but acts only on enter and exit.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(geofenceList); // Add the geofences to be monitored by geofencing service.
        return builder.build();
    }
}
