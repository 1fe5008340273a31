package com.dralevia.faxi.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiGeofence;

import java.util.ArrayList;
import java.util.List;

/**
 * IntentService to handle Geofence updates
 *
 * This service is activated when geofencing triggers entering and exiting from geofence event
 *
 */

public class GeofenceIntentService extends IntentService {

    private static final String TAG = "GeofenceIntentService";

    /**
     * IntentService handles one intent at a time on a worker thread, so the handlers here run off
     * the main thread.
     */
    public GeofenceIntentService() {
        // Name the IntentService after the class
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null for intents that carry no geofencing data, and those are dropped.
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);

        // Ignore intents without a geofencing event
        if (geoFenceEvent != null) {

            // Check for errors
            if (geoFenceEvent.hasError()) {
                // Errors are only logged. Nothing is retried or registered again.
                onError(geoFenceEvent.getErrorCode());
            } else {

                // Get the transition type
                int transition = geoFenceEvent.getGeofenceTransition();

                // Test that the reported transition was of interest.
                if (transition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                    // Dwell passes this check but reaches neither branch below, so it has no
                    // effect.
                    List<String> triggeredGeofences = new ArrayList<>();
                    List<Geofence> geofenceList = geoFenceEvent.getTriggeringGeofences();

                    for (Geofence g : geofenceList) {
                        // Collect request IDs of triggered geofences
                        triggeredGeofences.add(g.getRequestId());
                    }

                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        onEnteredGeofences(triggeredGeofences);
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        onExitedGeofences(triggeredGeofences);
                    }

                }
            }

        }
    }

    /**
     * Called when enter in geofence event is triggered
     * <p>
     * Sends geofence triggered (requestId) to {{@link GeofenceUtils}} to extract important information
     * about geofence and check if it is our geofence
     * </p>
     *
     * @param geofenceIds - List of geofence IDs that were triggered
     */
    private void onEnteredGeofences(List<String> geofenceIds) {

        // Get all geofences from database
        List<FaxiGeofence> allGeofences = UserHelper.getGeofences();

        // allGeofences is read once per event, before any fence in it is handled.
        for(String id : geofenceIds) {
            Logger.debug(TAG, "GEOFENCE TRIGGERED: " + id);

            FaxiGeofence geofence = UserHelper.getGeofenceById(id);
            // A fence with an empty or missing ogtype skips the main handler, but if it was found
            // it still anchors the neighbour search below.
            if (geofence != null && geofence.getOgtype() != null && !geofence.getOgtype().equals("")) {
                GeofenceUtils.handleGeofenceEntered(GeofenceIntentService.this, geofence);
            } else {
                Logger.error(TAG, "GeofenceIntentService: ERROR: Geofence not found in database!");
            }

            // Check if there are some other geofences on same position, same or bigger radius and different id
            if (geofence != null) {
                for(FaxiGeofence g : allGeofences) {
                    // This handles every other fence with exactly equal coordinates and an equal
                    // or larger radius. Entering a 100 m fence also handles a 150 m fence at the
                    // same point, but not a 50 m one. A larger fence with the same centre contains
                    // the smaller one, so being inside the smaller means being inside it too.
                    if (g.getLat().equals(geofence.getLat()) && g.getLng().equals(geofence.getLng()) && g.getRadius() >= geofence.getRadius() && !g.getId().equals(geofence.getId())) {
                        GeofenceUtils.handleGeofenceEntered(GeofenceIntentService.this, g);
                    }
                }
            }
        }
    }

    /**
     * Called when exit from geofence event is triggered
     * <p>
     * Sends geofence triggered (requestId) to {{@link GeofenceUtils}} to extract important information
     * about geofence and check if it is our geofence
     * </p>
     *
     * @param geofenceIds - List of geofences IDs that were triggered
     */
    private void onExitedGeofences(List<String> geofenceIds) {
        // Get all geofences from database
        List<FaxiGeofence> allGeofences = UserHelper.getGeofences();

        for(String id : geofenceIds) {
            Logger.debug(TAG, "GEOFENCE TRIGGERED: " + id);

            FaxiGeofence geofence = UserHelper.getGeofenceById(id);
            if (geofence != null && geofence.getOgtype() != null && !geofence.getOgtype().equals("")) {
                GeofenceUtils.handleGeofenceExited(GeofenceIntentService.this, geofence);
            } else {
                Logger.error(TAG, "GeofenceIntentService: ERROR: Geofence not found in database!");
            }

            // Check if there are some other geofences on same position, same or smaller radius and different id
            if (geofence != null) {
                for(FaxiGeofence g : allGeofences) {
                    // Mirror of the entering rule: identical coordinates, equal or smaller
                    // radius, different id.
                    if (g.getLat().equals(geofence.getLat()) && g.getLng().equals(geofence.getLng()) && g.getRadius() <= geofence.getRadius() && !g.getId().equals(geofence.getId())) {
                        GeofenceUtils.handleGeofenceExited(GeofenceIntentService.this, g);
                    }
                }
            }
        }
    }

    /**
     * Called when geofencing event returns error
     * @param errorCode Generated error code
     */
    private void onError(int errorCode) {
        String errorMessage = "Geofencing triggering error: " + errorCode;
        Logger.error(TAG, errorMessage);
    }
}
