package com.dralevia.faxi.geofence;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.pocs.CommuteUtils;

import java.util.List;

/**
 * Class that handles triggered geofences
 *
 * When geofence is triggered it calculates delay in position responses and based on role
 * (driver, passenger, walker or cyclist) performs certain actions
 *
 * DRIVER, WALKER OR CYCLIST ARRIVED:
 * Sends unsent traxes
 * Terminates journey
 *
 * PASSENGER ARRIVED:
 * Sends unsent traxes
 * Terminates transaction
 */

public class GeofenceUtils {

    private static final String TAG = "GeofenceUtils";

    /**
     * Handles entering a geofence based on its role
     *
     * @param context
     * @param fenceToHandle
     */
    public static void handleGeofenceEntered(Context context, FaxiGeofence fenceToHandle) {

        Logger.debug(TAG, "GEOFENCE ENTERED: " + fenceToHandle.getId() + ", ogtype: " + fenceToHandle.getOgtype());
        String ogtype = fenceToHandle.getOgtype();
        Logger.debug(TAG, "WAS GEOFENCE ALREADY TRIGGERED: " + fenceToHandle.getTriggered());

        // Each fence is acted on only once; every path below sets triggered and persists it.
        if (!fenceToHandle.getTriggered()) {

            // Get active journey
            ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(fenceToHandle.getTrax_id());

            // A fence whose trax_id has no active journey is treated as left over from an earlier
            // journey.
            if (activeJourney != null) {

                // Roles must match these exact lowercase strings. Any other ogtype, including
                // origin, does nothing on enter.
                if (ogtype.equals("driver")) {
                    handleDriverDestination(context, fenceToHandle);
                } else if(ogtype.equals("passenger")) {
                    handlePassengerDestination(context, fenceToHandle);
                } else if(ogtype.equals("walker")) {
                    handleWalkerDestination(context, fenceToHandle);
                } else if(ogtype.equals("cyclist")) {
                    handleCyclistDestination(context, fenceToHandle);
                }

            } else {
                // No role action runs. The fence is marked triggered and, unless it is an origin
                // fence, its journey's fences are cleared.
                handleOldGeofence(context, fenceToHandle);
            }
        }
    }

    /**
     * Handles destination reached based on arrival event
     *
     * @param context
     * @param geofence
     */
    private static void handleDriverDestination(Context context, FaxiGeofence geofence) {

        // The application context outlives this service call, and showToast posts the toast to the
        // main thread.
        showToast(context.getApplicationContext(), R.string.Destination_reached);
        // Get active JNY in order to get traxID for active journey for user
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(geofence.getTrax_id());

        if (activeJourney != null) {

            Logger.debug(TAG, "Delay without delta: " + getTime(geofence.getTs(), 0.0));
            // Both delays are logged for comparison; only the delta version is stored and sent.
            Logger.debug(TAG, "Delay with delta: " + getTime(geofence.getTs(), activeJourney.getDelta()));

            // Set geofence information and update geofence in database
            geofence.setTriggered(true);
            // Set before termination so the same delay value is both persisted and passed to the
            // termination call.
            geofence.setTime_triggered(getTime(geofence.getTs(), activeJourney.getDelta()));
            UserHelper.updateGeofence(geofence);

            Logger.debug(TAG, "GEOFENCE REACHED:");
            Logger.debug(TAG, "JID: " + geofence.getJid());
            Logger.debug(TAG, "TID: " + geofence.getTid());
            Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
            Logger.debug(TAG, "NAME: " + geofence.getName());
            Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
            Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
            Logger.debug(TAG, "RADIUS: " + geofence.getRadius());
            Logger.debug(TAG, "DELAY: " + geofence.getTime_triggered());

            // Before ending journey, check if unsent trax exists
            Logger.debug(TAG, "Checking for unsent traxes...");
            // Unsent traxes of this journey are handed on before the journey is terminated, so
            // they go out ahead of the termination request.
            List<FaxiTrax> unsentTraxes = UserHelper.getUnsentTraxes(geofence.getJid());

            if (unsentTraxes.size() > 0) {
                Logger.debug(TAG, "Found unsent trax...");
                // Sent under the active journey's traxid, not the fence's.
                CommuteUtils.sendTraxes(context, activeJourney.getTraxid(), unsentTraxes);
            }

            // Terminate journey
            // Check JID, if JID is missing, try to repair it
            if (activeJourney.getJid() != 0) {
                // If JID is not 0 (we have it), terminate journey with destination
                CommuteUtils.terminateJourneyWithDestination(context, geofence.getJid(), activeJourney, "driver-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());
            } else {
                // Taken when the active journey has JID 0. The repair call gets the journey but no
                // JID argument.
                CommuteUtils.repairJIDAndTerminateJoruneyWithDestination(context, activeJourney, "driver-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());

            }
        }
    }

    private static void handlePassengerDestination(Context context, FaxiGeofence geofence) {

        showToast(context.getApplicationContext(), R.string.Destination_reached);
        // Get active JNY in order to get traxID for active journey for user
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(geofence.getTrax_id());

        if (activeJourney != null) {

            Logger.debug(TAG, "Delay without delta: " + getTime(geofence.getTs(), 0.0));
            Logger.debug(TAG, "Delay with delta: " + getTime(geofence.getTs(), activeJourney.getDelta()));

            // Set geofence information and update geofence in database
            geofence.setTriggered(true);
            geofence.setTime_triggered(getTime(geofence.getTs(), activeJourney.getDelta()));
            UserHelper.updateGeofence(geofence);
            // Only the passenger path updates the active journey here.
            CommuteUtils.updateActiveJourney(activeJourney, false, true, false);

            Logger.debug(TAG, "GEOFENCE REACHED:");
            Logger.debug(TAG, "JID: " + geofence.getJid());
            Logger.debug(TAG, "TID: " + geofence.getTid());
            Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
            Logger.debug(TAG, "NAME: " + geofence.getName());
            Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
            Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
            Logger.debug(TAG, "RADIUS: " + geofence.getRadius());
            Logger.debug(TAG, "DELAY: " + geofence.getTime_triggered());

            // Before ending journey, check if unsent trax exists
            Logger.debug(TAG, "Checking for unsent traxes...");
            List<FaxiTrax> unsentTraxes = UserHelper.getUnsentTraxes(geofence.getJid());

            if (unsentTraxes.size() > 0) {
                Logger.debug(TAG, "Found unsent trax...");
                CommuteUtils.sendTraxes(context, activeJourney.getTraxid(), unsentTraxes);
            }

            // Terminate transaction
            CommuteUtils.terminateTransactionWithDestination(context, geofence.getTid(), activeJourney, String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());
        } else {
            // Unlike the other roles, a missing journey is logged here.
            Logger.error(TAG, "Cannot handle passenger hitting destination, active journey is NULL!");
        }
    }

    private static void handleWalkerDestination(Context context, FaxiGeofence geofence) {

        showToast(context.getApplicationContext(), R.string.Destination_reached);
        // Get active JNY in order to get traxID for active journey for user
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(geofence.getTrax_id());

        if (activeJourney != null) {

            Logger.debug(TAG, "Delay without delta: " + getTime(geofence.getTs(), 0.0));
            Logger.debug(TAG, "Delay with delta: " + getTime(geofence.getTs(), activeJourney.getDelta()));

            // Set geofence information and update geofence in database
            geofence.setTriggered(true);
            geofence.setTime_triggered(getTime(geofence.getTs(), activeJourney.getDelta()));
            UserHelper.updateGeofence(geofence);

            Logger.debug(TAG, "GEOFENCE REACHED:");
            Logger.debug(TAG, "JID: " + geofence.getJid());
            Logger.debug(TAG, "TID: " + geofence.getTid());
            Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
            Logger.debug(TAG, "NAME: " + geofence.getName());
            Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
            Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
            Logger.debug(TAG, "RADIUS: " + geofence.getRadius());
            Logger.debug(TAG, "DELAY: " + geofence.getTime_triggered());

            // Before ending journey, check if unsent trax exists
            Logger.debug(TAG, "Checking for unsent traxes...");
            List<FaxiTrax> unsentTraxes = UserHelper.getUnsentTraxes(geofence.getJid());

            if (unsentTraxes.size() > 0) {
                Logger.debug(TAG, "Found unsent trax...");
                CommuteUtils.sendTraxes(context, activeJourney.getTraxid(), unsentTraxes);
            }

            // Terminate journey
            // Check JID, if JID is missing, try to repair it
            if (activeJourney.getJid() != 0) {
                // If JID is not 0 (we have it), terminate journey with destination
                CommuteUtils.terminateJourneyWithDestination(context, geofence.getJid(), activeJourney, "walker-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());
            } else {
                CommuteUtils.repairJIDAndTerminateJoruneyWithDestination(context, activeJourney, "walker-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());

            }
        }
    }

    private static void handleCyclistDestination(Context context, FaxiGeofence geofence) {

        showToast(context.getApplicationContext(), R.string.Destination_reached);
        // Get active JNY in order to get traxID for active journey for user
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(geofence.getTrax_id());

        if (activeJourney != null) {

            Logger.debug(TAG, "Delay without delta: " + getTime(geofence.getTs(), 0.0));
            Logger.debug(TAG, "Delay with delta: " + getTime(geofence.getTs(), activeJourney.getDelta()));

            // Set geofence information and update geofence in database
            geofence.setTriggered(true);
            geofence.setTime_triggered(getTime(geofence.getTs(), activeJourney.getDelta()));
            UserHelper.updateGeofence(geofence);

            Logger.debug(TAG, "GEOFENCE REACHED:");
            Logger.debug(TAG, "JID: " + geofence.getJid());
            Logger.debug(TAG, "TID: " + geofence.getTid());
            Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
            Logger.debug(TAG, "NAME: " + geofence.getName());
            Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
            Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
            Logger.debug(TAG, "RADIUS: " + geofence.getRadius());
            Logger.debug(TAG, "DELAY: " + geofence.getTime_triggered());

            // Before ending journey, check if unsent trax exists
            Logger.debug(TAG, "Checking for unsent traxes...");
            List<FaxiTrax> unsentTraxes = UserHelper.getUnsentTraxes(geofence.getJid());

            if (unsentTraxes.size() > 0) {
                Logger.debug(TAG, "Found unsent trax...");
                CommuteUtils.sendTraxes(context, activeJourney.getTraxid(), unsentTraxes);
            }

            // Terminate journey
            // Check JID, if JID is missing, try to repair it
            if (activeJourney.getJid() != 0) {
                // If JID is not 0 (we have it), terminate journey with destination
                CommuteUtils.terminateJourneyWithDestination(context, geofence.getJid(), activeJourney, "cyclist-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());
            } else {
                CommuteUtils.repairJIDAndTerminateJoruneyWithDestination(context, activeJourney, "cyclist-terminate-DESTINATION_GEOFENCE", String.valueOf(geofence.getLat()), String.valueOf(geofence.getLng()), geofence.getTime_triggered(), 0, geofence.getDirection());

            }
        }

    }


    /**
     * Handler for geofence exit
     *
     * @param context
     * @param geofence
     */
    public static void handleGeofenceExited(Context context, FaxiGeofence geofence) {
        Logger.debug(TAG, "GEOFENCE EXITED: " + geofence.getId() + ", ogtype: " + geofence.getOgtype());
        // Only origin fences react to exit. Destination roles react only to enter.
        if (geofence.getOgtype().equals("origin")) {
            handleExitOrigin(context, geofence);
        }
    }

    /**
     * Handles origin geofence exit from geofence event
     *
     * @param context
     * @param geofence
     */
    private static void handleExitOrigin(Context context, FaxiGeofence geofence) {
        Logger.debug(TAG, "EXITED ORIGIN GEOFENCE");
        Logger.debug(TAG, "ID: " + geofence.getId());
        Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
        Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
        Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
        // Receivers must listen for the action geofence_exited. The broadcast carries no extras.
        notifyOriginGeofenceExited(context);
    }


    /**
     * Handle if geofence does not have an Active Journey
     * If geofence is not an origin geofence, all geofences of its journey
     * will be removed from geofencing and deleted from database
     *
     * @param context
     * @param geofence
     */
    private static void handleOldGeofence(Context context, FaxiGeofence geofence) {

        // Set geofence information and update geofence in database
        geofence.setTriggered(true);
        // A zero delta gives the plain seconds elapsed since the fence timestamp.
        geofence.setTime_triggered(getTime(geofence.getTs(), 0.0));
        UserHelper.updateGeofence(geofence);

        Logger.debug(TAG, "OLD GEOFENCE REACHED:");
        Logger.debug(TAG, "JID: " + geofence.getJid());
        Logger.debug(TAG, "TID: " + geofence.getTid());
        Logger.debug(TAG, "ROLE: " + geofence.getOgtype());
        Logger.debug(TAG, "NAME: " + geofence.getName());
        Logger.debug(TAG, "LATITUDE: " + geofence.getLat());
        Logger.debug(TAG, "LONGITUDE: " + geofence.getLng());
        Logger.debug(TAG, "RADIUS: " + geofence.getRadius());
        Logger.debug(TAG, "DELAY: " + geofence.getTime_triggered());

        // Origin fences are kept. For any other role every fence of the journey is removed. The
        // controller deletes their rows even if system removal fails, but only when location
        // permission is granted.
        if (!geofence.getOgtype().equals("origin")) {

            // Remove old geofences
            GeofenceController.getInstance().removeGeofences(UserHelper.getJourneyGeofences(geofence.getJid()), context.getApplicationContext());
        }

    }

    /**
     * Calculates time when the geofence was triggered using response delays
     *
     * @param timestamp - {@link String}
     * @return destination reached time
     */
    private static String getTime(String timestamp, Double delta) {

        // Result is in seconds, returned as a string. With a nonzero delta it reduces to now minus
        // delta; with zero it is now minus timestamp. Example: now 1000 and ts 900 with delta 0
        // give 100. With delta 850, responseDelay is 50, giving 1000 - 900 + 50 = 150.
        long timeWithDelta;

        Long nowTime = System.currentTimeMillis() / 1000;
        // The timestamp must be decimal epoch seconds; anything else throws NumberFormatException.
        Long responseTime = Long.parseLong(timestamp);
        Long responseDelay;

        if (delta != 0) {
            // longValue drops any fractional part of delta.
            responseDelay = responseTime - delta.longValue();
        } else {
            responseDelay = 0L;
        }

        timeWithDelta = nowTime - responseTime + responseDelay;

        Logger.debug(TAG, "Response delay: " + responseDelay);
        Logger.debug(TAG, "Geofence triggered after: " + timeWithDelta);

        return String.valueOf(timeWithDelta);
    }

    /**
     * Posts a Toast message containing a message
     *
     * @param context {@link Context}
     * @param resource Message text resource
     */
    private static void showToast(Context context, int resource) {
        // Callers run on the IntentService worker thread, which has no Looper, so the toast is
        // posted to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post( () -> {
            // Every message is prefixed with "Faxi: ".
            Toast toast = Toast.makeText(context, "Faxi: " + context.getString(resource), Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * Broadcasts that origin geofence was exited
     *
     */
    private static void notifyOriginGeofenceExited(Context context) {
        Intent exitOriginIntent = new Intent();
        exitOriginIntent.setAction("geofence_exited");
        context.sendBroadcast(exitOriginIntent);
    }



}
