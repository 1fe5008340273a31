/*
 * Runs the device side of a journey: it starts and stops SimplePoCSService, uploads recorded
 * FaxiTrax samples, ends journeys or transactions on the server, checks for proof of the journey
 * and cleans up local state. Shared state lives in UserHelper (the stored ActiveJourney, geofences
 * and traxes), GeofenceController and Scheduler, and every method reads or writes it there. A
 * normal ending runs a destination call, then endJourneyAndUpdateUI, then checkPoCS, and finally
 * the local stopJourney(Context). Network failures that are not FaxiAPIError reissue the same
 * request from its error callback until a counter reaches about 100. Ticket notifications come
 * from checkPoCS and from sendTraxes replies, and both check and set the journey's ticket-shown
 * flag.
 */
package com.dralevia.faxi.pocs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.dralevia.faxi.R;
import com.dralevia.faxi.geofence.GeofenceController;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.dralevia.faxi.utils.DeviceUtils;
import com.dralevia.faxi.utils.NotificationSystem;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommuteUtils {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static String TAG = "CommuteUtils";

    /**
     * Method for starting the simplified verification service
     * @param mContext The application context
     * @param traxID The trax id for running journey
     * @param transportMode The transport mode for verification
     */
    public static void startSimpleVerificationService(Context mContext, String traxID, int transportMode) {
        // When the service already reports as running, no Intent is sent, so a new traxID or
        // transportMode is not passed to it. The running copy keeps whatever extras it was started
        // with.
        Logger.info(TAG, "Checking if PoCSConfirmation is running...");
        boolean serviceRunning = Utils.isMyServiceRunning(mContext, SimplePoCSService.class);
        Logger.info(TAG, "Is SimplePoCSService service running: "+serviceRunning);
        if(!serviceRunning) {
            Intent serviceIntent = new Intent(mContext, SimplePoCSService.class);
            serviceIntent.putExtra("traxID", traxID);
            serviceIntent.putExtra("transportMode", transportMode);
            // From Android 8.0 (API 26) an app in the background must use startForegroundService.
            // The service is then expected to call startForeground soon after it starts. Older
            // versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }
            Logger.info(TAG, "SimplePoCSService enabled");
        } else {
            Logger.info(TAG, "SimplePoCSService already enabled");
        }
    }

    /**
     * Method for stopping simple verification service
     * @param mContext The application context
     */
    public static void stopSimpleVerificationService(Context mContext) {
        // stopService is only called when the running check is true. Otherwise the call does
        // nothing except log.
        Logger.info(TAG, "Checking if SimplePoCSService is running...");
        boolean serviceRunning = Utils.isMyServiceRunning(mContext, SimplePoCSService.class);
        Logger.info(TAG, "Is SimplePoCSService service running: "+serviceRunning);
        if(serviceRunning) {
            Intent serviceIntent = new Intent(mContext, SimplePoCSService.class);
            mContext.stopService(serviceIntent);
            Logger.info(TAG, "SimplePoCSService disabled");
        } else {
            Logger.info(TAG, "SimplePoCSService already disabled");
        }
    }

    /**
     * Method for checking unsent traxes (will send them)
     * @param mContext The application context
     */
    public static void checkUnsentTrax(Context mContext) {
        // Sends one sendTraxes batch per trax id that UserHelper reports as unsent. Each id must
        // parse as an int, because Integer.parseInt throws on a non-numeric id, and that ends the
        // loop for the remaining ids.
        List<String> unsentTrax = UserHelper.getUnsentTraxIds();

        if (unsentTrax.size() > 0) {
            for (String traxId : unsentTrax) {
                List<FaxiTrax> unsentTraxes = UserHelper.getUnsentTraxesPerTraxId(traxId);
                if (unsentTraxes.size() > 0) {
                    Logger.debug(TAG, "Sending unsentTraxes.");
                    CommuteUtils.sendTraxes(mContext, Integer.parseInt(traxId), unsentTraxes);
                }
            }
        }
    }

    /**
     * Single-id form of the check above. It sends every unsent trax for that id in one batch, and
     * it logs an error rather than sending an empty list when there is none.
     */
    public static void checkUnsentTrax(Context mContext, String traxId) {
        List<FaxiTrax> unsentTrax = UserHelper.getUnsentTraxesPerTraxId(traxId);
        if (unsentTrax.size() > 0) {
            Logger.debug(TAG, "Sending unsentTraxes.");
            CommuteUtils.sendTraxes(mContext, Integer.parseInt(traxId), unsentTrax);
        } else {
            Logger.error(TAG, "No traxes to send.");
        }
    }

    /**
     * Method for checking the Proof of confirmation status - will show appropriate message according to the situation
     * @param mContext
     * @param activeJourney
     * @param numOfAttempt
     */
    private static void checkPoCS(final Context mContext, final ActiveJourney activeJourney, final int numOfAttempt) {
        // Fetches proof status for the journey's jid with a GET request. On a reply it may show
        // the ticket notification and then always calls stopJourney(Context). On a connection
        // error it reissues itself with the counter raised by one. Any other error stops the
        // journey at once.
        String server = StaticConstants.getServer(mContext);
        String urlPath = "/api/journey/"+activeJourney.getJid()+"/pocs?app=A";
        String url = server+urlPath;
        Logger.debug(TAG, "POCS URL: "+url);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                Logger.debug(TAG, "POCS Response: "+response.toString());
                // The flag is read from the ActiveJourney passed in. If it is already true, the
                // reply is only logged, so a ticket shown earlier (for example by sendTraxes) is
                // not shown again.
                if(!activeJourney.getTicketShown()) {
                    try {
                        // getString throws a JSONException when "rc" is missing. That is caught
                        // below, and the success path still reaches stopJourney, so a malformed
                        // reply ends the journey without a notification.
                        if (response.getString("rc").equals("ok")) {
                            String pocs = response.optString("pocs", "");
                            Logger.debug(TAG, "POCS: " + pocs);

                            String poc = response.optString("poc", "");
                            Logger.debug(TAG, "POC: "+poc);
                            String pow = response.optString("pow", "");
                            Logger.debug(TAG, "POW: "+pow);


                            // The literal text "null" and the empty default both count as no
                            // proof. For example, {"rc":"ok","pocs":"null"} skips the
                            // notification, but the journey is still stopped after this block.
                            if (!pocs.equals("null") && !pocs.equals(""))  {
                                Logger.debug(TAG, "POCS received in check POCS");
                                // ticketFields only picks which message to show, and only
                                // ocps_name or passphrase set it. For example, a reply carrying
                                // pocs and ocpid=7 alone gets the no-ticket message, with
                                // parameters ocpid=7, name and journey_type.
                                boolean ticketFields = false;
                                Map<String, String> parameters = new HashMap<>();
                                Intent intent = new Intent("TICKET_INTENT");
                                if (response.has("ocps_name")) {
                                    parameters.put("ocps_name", response.getString("ocps_name"));
                                    intent.putExtra("ocps_name", response.getString("ocps_name"));
                                    ticketFields = true;
                                }
                                if (response.has("passphrase")) {
                                    parameters.put("passphrase", response.getString("passphrase"));
                                    intent.putExtra("passphrase", response.getString("passphrase"));
                                    ticketFields = true;
                                }
                                // The id is read from ocpid when present and otherwise from
                                // id_ocp. Either way it is stored under the single key ocpid, so
                                // receivers read one key.
                                if (response.has("ocpid")) {
                                    parameters.put("ocpid", response.getString("ocpid"));
                                    intent.putExtra("ocpid", response.getString("ocpid"));
                                } else if (response.has("id_ocp")) {
                                    parameters.put("ocpid", response.getString("id_ocp"));
                                    intent.putExtra("ocpid", response.getString("id_ocp"));
                                }
                                // rank and trips only go into the notification parameters, never
                                // into the broadcast Intent. A TICKET_INTENT receiver therefore
                                // sees only ocps_name, passphrase, ocpid and journey_type.
                                if (response.has("rank")) {
                                    parameters.put("rank", response.getString("rank"));
                                }
                                if (response.has("trips")) {
                                    parameters.put("trips", response.getString("trips"));
                                }
                                parameters.put("name", mContext.getString(R.string.cpt_ticket));
                                parameters.put("journey_type", String.valueOf(activeJourney.getType()));
                                intent.putExtra("journey_type", String.valueOf(activeJourney.getType()));
                                String title = mContext.getString(R.string.validated_journey_title);

                                String message = mContext.getString(R.string.journey_verified_no_ticket_notification);
                                if (ticketFields) {
                                    message = mContext.getString(R.string.journey_verified_notification);
                                }
                                // The flag is set and persisted before the notification and
                                // broadcast go out. A sendTraxes reply that reloads this journey
                                // from UserHelper afterwards then finds it set and does not notify
                                // a second time.
                                activeJourney.setTicketShown(true);
                                UserHelper.updateActiveJourney(activeJourney);
                                NotificationSystem.sendNotificationWithParams(mContext, NavigationActivity.class, R.drawable.ic_notification_small, R.drawable.ic_notification_large, title, message, parameters, -1, StaticConstants.ID_NOTIFICATION_QRCODE);
                                // LocalBroadcastManager delivers only to receivers registered with
                                // it inside this process, unlike the Context.sendBroadcast used in
                                // endJourneyAndUpdateUI.
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "FaxiAPIError: " + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug(TAG, "POCS received in check POCS, but was already shown");
                }
                // Sits outside both the ticket-shown check and the try block. Every successful
                // reply, with or without proof, and even a JSONException, ends with the local
                // stop.
                CommuteUtils.stopJourney(mContext);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry test uses the counter before it is raised. Starting from 0, calls
                // numbered 0 to 99 retry on a connection error and call 100 stops, so at most 101
                // requests are sent. A FaxiAPIError is treated as final and stops at once.
                if(!(error instanceof FaxiAPIError)) {
                    Logger.error(TAG, "Connection error, next attempt: "+numOfAttempt);
                    int newNumOfAttempt = numOfAttempt + 1;
                    if(numOfAttempt < 100) {
                        CommuteUtils.checkPoCS(mContext, activeJourney, newNumOfAttempt);
                    } else CommuteUtils.stopJourney(mContext);
                } else {
                    CommuteUtils.stopJourney(mContext);
                }
            }
        });
    }

    /**
     * Method for sending stop API to terminate the journey
     * @param mContext
     * @param jid
     * @param activeJourney
     * @param pnTraceText
     * @param lat
     * @param lng
     * @param delay
     * @param numOfAttempt
     * @param direction
     */
    public static void terminateJourneyWithDestination(final Context mContext, final String jid, final ActiveJourney activeJourney, final String pnTraceText, String lat, String lng, String delay, final int numOfAttempt, Boolean direction) {
        // Posts the destination point for journey jid, using _method=PUT as a method override on a
        // POST. The same body carries an embedded stop request for the server to run. Every
        // outcome ends in endJourneyAndUpdateUI with the proof check on.
        String server = StaticConstants.getServer(mContext);
        String urlPath = "/api/journey/"+jid+"/destination?_method=PUT";
        String url = server+urlPath;
        Logger.debug(TAG, "terminateJourneyWithDestination URL: "+url);
        Map<String, String> data = new HashMap<>();
        data.put("dest_lat", lat);
        data.put("dest_lng", lng);
        // The delay goes both under the key teisfjs and into the pntrace text. For example, delay
        // "30" yields the trace text "destination, after:30".
        data.put("teisfjs", delay);
        data.put("pntrace", Utils.generatePNtrace(mContext, "destination, after:"+delay));

        // attach the API data to the destination call
        try {
            JSONArray reqs = new JSONArray();
            JSONObject req = new JSONObject();
            JSONObject apiData = new JSONObject();
            // Builds api =
            // {"reqs":[{"method":"POST","uri":"/api/journey/<jid>/stop?_method=PUT","qs":"sid=...&tracking=1&pntrace=...&app=A"}]}.
            // The stop travels inside this destination call, so no second request is sent from
            // here.
            String uri = "/api/journey/" + jid + "/stop?_method=PUT";
            String qs = "sid=" + UserHelper.getSid() + "&tracking=1&pntrace=" + Utils.generatePNtrace(mContext, pnTraceText) + "&app=A";

            req.put("method", "POST");
            req.put("uri", uri);
            req.put("qs", qs);
            reqs.put(req);
            apiData.put("reqs", reqs);
            // The api object is stored as a JSON string inside the form map. If building it
            // throws, the map has no api key, and the destination call is still sent without the
            // embedded stop.
            data.put("api", apiData.toString());
            Logger.debug(TAG, "terminateJourneyWithDestination TerminateCall: " + apiData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "JSONException: "+e.toString());
        }

        NetworkController.getInstance().genericPostJsonRequest(url, data, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                Logger.debug(TAG, "TerminateJourneyWithDestination response: " + response);
                // A successful destination call ends the journey locally and starts checkPoCS with
                // attempt 0.
                CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Here the raised counter is tested. Starting from 0, attempts 0 to 98 retry, and
                // a failure on attempt 99 gives 100, so at most 100 requests are sent. Exhausted
                // retries and a FaxiAPIError both end the journey with the proof check, exactly as
                // a success does.
                if (!(error instanceof FaxiAPIError)) {
                    Logger.error(TAG, "Connection error, next attempt: " + numOfAttempt);
                    int newNumOfAttempt = numOfAttempt + 1;
                    if (newNumOfAttempt < 100) {
                        CommuteUtils.terminateJourneyWithDestination(mContext, jid, activeJourney, pnTraceText, lat, lng, delay, newNumOfAttempt, direction);
                    } else {
                        CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
                    }
                } else {
                    CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
                }
            }
        });
    }

    /**
     * Method for sending stop API to terminate the transaction. Will check the proof of confirmation
     * after the transaction was terminated.
     *
     * @param mContext
     * @param tid
     * @param activeJourney
     * @param lat
     * @param lng
     * @param delay
     * @param numOfAttempt
     * @param direction
     */
    public static void terminateTransactionWithDestination(final Context mContext, final String tid, final ActiveJourney activeJourney, String lat, String lng, String delay, final int numOfAttempt, Boolean direction) {
        // Transaction form of the destination call. It differs in using the transaction path, the
        // delay key teisfta, fixed trace texts, and a stop query without tracking=1. Its outcomes
        // are handled the same way, ending in endJourneyAndUpdateUI with the proof check.
        String server = StaticConstants.getServer(mContext);
        String urlPath = "/api/transaction/"+tid+"/destination?_method=PUT";
        String url = server+urlPath;
        Logger.debug(TAG, "terminateTransactionWithDestination URL: "+url);
        Map<String, String> data = new HashMap<>();
        data.put("dest_lat", lat);
        data.put("dest_lng", lng);
        data.put("teisfta", delay);
        data.put("pntrace", Utils.generatePNtrace(mContext, "passenger-destination, after:"+delay));

        // attach the API data to the destination call
        try {
            JSONArray reqs = new JSONArray();
            JSONObject req = new JSONObject();
            JSONObject apiData = new JSONObject();
            String uri = "/api/transaction/"+tid+"/stop?_method=PUT";
            // The pntrace text in the embedded stop is fixed and does not include the delay. Only
            // the outer destination trace carries "passenger-destination, after:<delay>".
            String qs = "sid="+UserHelper.getSid()+"&pntrace="+Utils.generatePNtrace(mContext, "passenger-terminate-DESTINATION_GEOFENCE")+"&app=A";

            req.put("method", "POST");
            req.put("uri", uri );
            req.put("qs", qs);
            reqs.put(req);
            apiData.put("reqs", reqs);
            data.put("api", apiData.toString());
            Logger.debug(TAG, "terminateTransactionWithDestination TerminateCall: "+apiData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "JSONException: "+e.toString());
        }

        NetworkController.getInstance().genericPostJsonRequest(url, data, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                Logger.debug(TAG, "terminateTransactionWithDestination response: "+response);
                CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // This one tests the counter before raising it, as checkPoCS does. Starting from
                // 0, up to 101 requests are sent, one more than in
                // terminateJourneyWithDestination.
                if(!(error instanceof FaxiAPIError)) {
                    Logger.error(TAG, "Connection error, next attempt: "+numOfAttempt);
                    int newNumOfAttempt = numOfAttempt + 1;
                    if(numOfAttempt < 100) {
                        CommuteUtils.terminateTransactionWithDestination(mContext, tid, activeJourney, lat, lng, delay, newNumOfAttempt, direction);
                    } else {
                        CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
                    }
                } else {
                    CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, true);
                }
            }
        });
    }

    /**
     * Method for ending the journey and displaying the appropriate message for the user.
     * Will check for proof of confirmation in case it's neeeded.
     * @param mContext
     * @param activeJourney
     * @param checkProof
     */
    private static void endJourneyAndUpdateUI(Context mContext, ActiveJourney activeJourney, boolean checkProof) {
        // Sent through Context.sendBroadcast with action "CommuteUtils" and
        // commuteStateChanged=success on every call. That includes calls made after retries run
        // out or after an API error, so the extra does not mean the server accepted the stop.
        Intent intent = new Intent();
        intent.setAction("CommuteUtils");
        intent.putExtra("commuteStateChanged", "success");
        mContext.sendBroadcast(intent);
        // checkPoCS only sends its request here. The ticket notification and the final
        // stopJourney(Context) happen later, in its callback, after the lines below have already
        // run.
        if (checkProof) {
            CommuteUtils.checkPoCS(mContext, activeJourney, 0);
        }
        // All three flags are set on the journey and persisted. Because checkPoCS holds this same
        // object, its later updateActiveJourney call writes the ticket flag together with these
        // flags.
        CommuteUtils.updateActiveJourney(activeJourney, true, true, true);
        // Cancels the stop that handleJourneyStart scheduled, since the journey has now ended
        // through this path.
        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
    }

    /**
     * Will get the last FaxiTrax with proper location
     * @param traxes
     * @return
     */
    private static LatLng getLastLocation(List<FaxiTrax> traxes) {
        // Scans from the end of the list so the newest sample that has both coordinates wins. For
        // example, with [A(45.1,13.2), B(null,13.3)] it returns A. It returns null for an empty
        // list or when no sample has both values.
        LatLng latLng = null;
        for(int i=traxes.size() - 1; i >= 0; i--) {
            if(traxes.get(i).getLat() != null && traxes.get(i).getLng() != null ) {
                latLng = new LatLng(traxes.get(i).getLat(), traxes.get(i).getLng());
                break;
            }
        }
        return latLng;
    }

    /**
     * Sending traxes to the server
     * @param mContext
     * @param traxId
     * @param traxes
     */
    public static void sendTraxes(Context mContext, int traxId, List<FaxiTrax> traxes) {
        // Uploads one batch of traxes for traxId. When a location exists, it also embeds a user
        // position update. On success it marks the batch delivered, records the returned journey
        // id and may show the ticket. On failure nothing is changed.
        String server = StaticConstants.getServer(mContext);
        String urlpath = "/api/trax/"+traxId+"?_method=PUT";
        String url = server+urlpath;
        // The newest located sample feeds the embedded position request below. It is computed from
        // the unrounded values, and rounding is applied when the query is built.
        LatLng lastLocation = CommuteUtils.getLastLocation(traxes);
        User user = UserHelper.getUser();
        // uid stays empty when no user or user id is stored, and the position uri is built with it
        // as it is.
        String uid = "";
        if (user != null && user.getId() != null) {
            uid = user.getId();
        }

        JSONObject data = new JSONObject();

        JSONArray traxElements = new JSONArray();
        for(FaxiTrax traxElement : traxes) {
            try {
                JSONObject single = new JSONObject();
                // Every element carries dts and id. Location fields are added only when both lat
                // and lng exist, and then coordinates are rounded through Utils.roundCoords while
                // age is always "0".
                single.put("dts", traxElement.getDelta());
                single.put("id", traxElement.getFid());
                if(traxElement.getLat() != null && traxElement.getLng() != null) {
                    single.put("lat", Utils.roundCoords(traxElement.getLat()));
                    single.put("lng", Utils.roundCoords(traxElement.getLng()));
                    single.put("accuracy", traxElement.getAccuracy());
                    single.put("altitude", traxElement.getAltitude());
                    single.put("course", traxElement.getBearing());
                    single.put("speed", traxElement.getSpeed());
                    single.put("mode", traxElement.getMode());
                    single.put("age", "0");
                }
                if(traxElement.getPins() != null) {
                    JSONArray pins = new JSONArray();
                    // pins is a comma-separated string turned into an integer array, with -1
                    // marking a token that does not parse. For example, "3,x,5" becomes [3,-1,5],
                    // and empty tokens are skipped by StringTokenizer.
                    StringTokenizer st = new StringTokenizer(traxElement.getPins(), ",");
                    while (st.hasMoreTokens()) {
                        try {
                            pins.put(Integer.parseInt(st.nextToken()));
                        } catch(NumberFormatException e) {
                            pins.put(-1);
                        }
                    }
                    single.put("pin_arr", pins);
                }
                traxElements.put(single);
                // Re-puts the same array on each pass, so the final body holds all elements. With
                // an empty list, data stays {}. If one element throws, it is skipped before being
                // added, and the loop goes on.
                data.put("trax", traxElements);
            } catch(JSONException e) {
                e.printStackTrace();
                Logger.error(TAG, "ERROR: "+e.toString());
            }
        }

        Map<String, String> reqData = new HashMap<>();
        reqData.put("data", data.toString());
        // The trace text is built from the whole batch by Utils.generateTraxPNTrace, in addition
        // to the serialized trax data.
        reqData.put("pntrace", Utils.generateTraxPNTrace(mContext, traxes));
        // The position request is attached only when some sample had a location. For a batch
        // without coordinates, the body has just data and pntrace.
        if(lastLocation != null) {
            JSONObject apiData = new JSONObject();
            JSONArray reqs = new JSONArray();
            JSONObject req = new JSONObject();
            try {
                req.put("method", "POST");
                req.put("uri", "/api/user/" + uid + "/position");
                req.put("qs", "lat=" + Utils.roundCoords(lastLocation.latitude) + "&lng=" + Utils.roundCoords(lastLocation.longitude));
                reqs.put(req);
                apiData.put("reqs", reqs);
            } catch(JSONException e) {
                e.printStackTrace();
                Logger.error(TAG, "ERROR: "+e.toString());
            }
            reqData.put("api", apiData.toString());
        }

        NetworkController.getInstance().genericPostJsonRequest(url, reqData, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                Logger.debug(TAG, "TRAX sent Response: "+response);
                // Marks and persists delivery only here, on a successful reply. The same list
                // objects passed in are updated.
                for(FaxiTrax element : traxes) {
                    element.setDelivered(true);
                }
                UserHelper.updateTraxes(traxes);

                // parse the json response to get the id_journey
                try {
                    JSONObject json = new JSONObject(response);
                    // Missing id_journey falls back to "0", which skips all the journey-id and
                    // ticket handling below.
                    String jid = json.optString("id_journey", "0");
                    if(!jid.equals("0")) {
                        FaxiGeofence geofence = UserHelper.getGeofenceForTrax(traxId);
                        // A geofence jid is written only when it is null or empty, so an id
                        // already set on the geofence is kept.
                        if(geofence != null && (geofence.getJid()==null || geofence.getJid().equals(""))) {
                            geofence.setJid(jid);
                            UserHelper.updateGeofence(geofence);
                        }

                        //check for ticket
                        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromTraxID(traxId);
                        // Same ticket handling as checkPoCS, but this path does not require rc
                        // equal to "ok" and does not stop the journey afterwards.
                        if (activeJourney != null && !activeJourney.getTicketShown()) {
                            String pocs = json.optString("pocs", "");
                            String poc = json.optString("poc", "");
                            String pow = json.optString("pow", "");

                            // The same "null"/empty rule as checkPoCS. For example, a reply with
                            // pocs "null" and poc "A1" skips this block and is handled by the
                            // poc/pow block below.
                            if (!pocs.equals("null") && !pocs.equals(""))  {
                                Logger.debug(TAG, "POCS received in trax upload");
                                boolean ticketFields = false;
                                Intent intent = new Intent("TICKET_INTENT");
                                Map<String, String> parameters = new HashMap<>();
                                String message = mContext.getString(R.string.journey_verified_no_ticket_notification);
                                if (json.has("ocps_name")) {
                                    parameters.put("ocps_name", json.getString("ocps_name"));
                                    intent.putExtra("ocps_name", json.getString("ocps_name"));
                                    ticketFields = true;
                                }
                                if (json.has("passphrase")) {
                                    parameters.put("passphrase", json.getString("passphrase"));
                                    intent.putExtra("passphrase", json.getString("passphrase"));
                                    ticketFields = true;
                                }
                                if (json.has("ocpid")) {
                                    parameters.put("ocpid", json.getString("ocpid"));
                                    intent.putExtra("ocpid", json.getString("ocpid"));
                                } else if (json.has("id_ocp")) {
                                    parameters.put("ocpid", json.getString("id_ocp"));
                                    intent.putExtra("ocpid", json.getString("id_ocp"));
                                }
                                if (json.has("rank")) {
                                    parameters.put("rank", json.getString("rank"));
                                }
                                if (json.has("trips")) {
                                    parameters.put("trips", json.getString("trips"));
                                }
                                parameters.put("name", mContext.getString(R.string.cpt_ticket));
                                parameters.put("journey_type", String.valueOf(activeJourney.getType()));
                                intent.putExtra("journey_type", String.valueOf(activeJourney.getType()));
                                String title = mContext.getString(R.string.validated_journey_title);

                                if (ticketFields) {
                                    message = mContext.getString(R.string.journey_verified_notification);
                                }
                                activeJourney.setTicketShown(true);
                                UserHelper.updateActiveJourney(activeJourney);
                                NotificationSystem.sendNotificationWithParams(mContext, NavigationActivity.class, R.drawable.ic_notification_small, R.drawable.ic_notification_large, title, message, parameters, -1, StaticConstants.ID_NOTIFICATION_QRCODE);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                            // This is checked independently of pocs. The ticket-shown flag is
                            // read again, so only one of the two blocks notifies for one reply.
                            if (!activeJourney.getTicketShown() && ((!poc.equals("null") && !poc.equals("")) ||
                                    (!pow.equals("null") && !pow.equals("")))) {
                                Logger.debug(TAG, "POC or POW received in trax upload");
                                boolean ticketFields = false;
                                Map<String, String> parameters = new HashMap<>();
                                String message = mContext.getString(R.string.journey_verified_no_ticket_notification);
                                Intent intent = new Intent("TICKET_INTENT");
                                if (json.has("ocps_name")) {
                                    parameters.put("ocps_name", json.getString("ocps_name"));
                                    intent.putExtra("ocps_name", json.getString("ocps_name"));
                                    ticketFields = true;
                                }
                                if (json.has("passphrase")) {
                                    parameters.put("passphrase", json.getString("passphrase"));
                                    intent.putExtra("passphrase", json.getString("passphrase"));
                                    ticketFields = true;
                                }

                                if (json.has("ocpid")) {
                                    parameters.put("ocpid", json.getString("ocpid"));
                                    intent.putExtra("ocpid", json.getString("ocpid"));
                                } else if (json.has("id_ocp")) {
                                    parameters.put("ocpid", json.getString("id_ocp"));
                                    intent.putExtra("ocpid", json.getString("id_ocp"));
                                }
                                if (json.has("rank")) {
                                    parameters.put("rank", json.getString("rank"));
                                }
                                if (json.has("trips")) {
                                    parameters.put("trips", json.getString("trips"));
                                }
                                parameters.put("name", mContext.getString(R.string.cpt_ticket));
                                parameters.put("journey_type", String.valueOf(activeJourney.getType()));
                                intent.putExtra("journey_type", String.valueOf(activeJourney.getType()));
                                String title = mContext.getString(R.string.validated_journey_title);
                                if (ticketFields) {
                                    message = mContext.getString(R.string.journey_verified_notification);
                                }
                                activeJourney.setTicketShown(true);
                                UserHelper.updateActiveJourney(activeJourney);
                                NotificationSystem.sendNotificationWithParams(mContext, NavigationActivity.class, R.drawable.ic_notification_small, R.drawable.ic_notification_large, title, message, parameters, -1, StaticConstants.ID_NOTIFICATION_QRCODE);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else {
                            // Reached when no journey matches traxId, or when its ticket was
                            // already shown. Either way only a log line is written.
                            Logger.debug(TAG, "POCS received in trax upload, but was already shown");
                        }

                        // Adopts the server's journey id only while the stored jid is still 0, so
                        // a known id is not replaced. The string is parsed with Integer.parseInt.
                        if (activeJourney != null && activeJourney.getJid() == 0) {
                            activeJourney.setJid(Integer.parseInt(jid));
                            UserHelper.updateActiveJourney(activeJourney);
                        }
                    }
                } catch ( JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "JSONException: "+e.toString());
                }
            }

            // The failure callback is empty. Nothing is marked delivered or persisted, so the
            // traxes stay in the state they were stored in, and the upload is not retried from
            // here.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Update the ActiveJourney
     * @param activeJourney
     * @param jeurneyDestination
     * @param journeyTerminate
     * @param ended
     */
    public static void updateActiveJourney(ActiveJourney activeJourney, boolean jeurneyDestination, boolean journeyTerminate, boolean ended) {
        // A null journey is ignored. Each flag can only be switched on, and false leaves the
        // stored value as it is. The journey is persisted even when all three flags are false.
        if (activeJourney != null) {
            if (ended) {
                activeJourney.setEnded(true);
            }
            if (jeurneyDestination) {
                activeJourney.setJourneyDestination(true);
            }
            if (journeyTerminate) {
                activeJourney.setJourneyTerminate(true);
            }

            UserHelper.updateActiveJourney(activeJourney);
        }
    }

    /**
     * Method that will enble/disable geofences in case that location service is on/off
     * @param mContext
     */
    public static void processGeofences(Context mContext) {
        // Re-registers or marks unregistered the untriggered geofences, depending on whether
        // location services are on. The second boolean picks the set the logs call origin
        // geofences, and the first differs between the two branches.
        if(DeviceUtils.isLocationServiceEnabled(mContext)) {
            // Register all non-triggered Geofences
            List<FaxiGeofence> geofencesCurrent = UserHelper.getUntriggeredGeofeces(false, false);
            // Both sets are handed to GeofenceController.addGeofences. Empty lists are skipped, so
            // no call is made when there is nothing to add.
            List<FaxiGeofence> geofencesOrigin = UserHelper.getUntriggeredGeofeces(false, true);

            if(geofencesCurrent.size() > 0) {
                Logger.debug(TAG, "Location service got enabled, re-registering geofences, count: " + geofencesCurrent.size());
                GeofenceController.getInstance().addGeofences(geofencesCurrent, mContext);
            }
            if(geofencesOrigin.size() > 0) {
                Logger.debug(TAG, "Location service got enabled, re-registering origin geofences, count: " + geofencesOrigin.size());
                GeofenceController.getInstance().addGeofences(geofencesOrigin, mContext);
            }

        } else {
            // Unregister all non-triggered Geofences
            List<FaxiGeofence> geofencesCurrent = UserHelper.getUntriggeredGeofeces(true, false);
            // In this branch the geofences are not removed through GeofenceController.
            // unregisterGeofences only changes their stored registered flag.
            List<FaxiGeofence> geofencesOrigin = UserHelper.getUntriggeredGeofeces(true, true);

            if(geofencesCurrent.size() > 0) {
                Logger.debug(TAG, "Location service got disabled, un-registering geofences, count: " + geofencesCurrent.size());
                CommuteUtils.unregisterGeofences(geofencesCurrent);
            }
            if(geofencesOrigin.size() > 0) {
                Logger.debug(TAG, "Location service got disabled, un-registering origin geofences, count: " + geofencesOrigin.size());
                CommuteUtils.unregisterGeofences(geofencesOrigin);
            }
        }

    }

    /**
     * Will unregister geofences
     * @param geofences
     */
    private static void unregisterGeofences(List<FaxiGeofence> geofences) {
        // Only clears the registered flag on each geofence and saves the list back through
        // UserHelper. No platform geofence call is made here.
        for(FaxiGeofence elem : geofences) {
            elem.setRegistered(false);
        }
        UserHelper.createOrUpdateGeofences(geofences);
    }

    /**
     * Start a new journey - clear old ones and set geofences
     * @param mContext
     * @param aJourney
     */
    public static void handleJourneyStart(Context mContext, ActiveJourneyClass aJourney) {
        // prepare the active journey
        UserHelper.endAllJourneys();
        // UserHelper.endAllJourneys runs just before this save, so whatever it does to stored
        // journeys cannot touch the journey saved here. Reversing the two would leave the new
        // journey exposed to it.
        UserHelper.saveActiveJourney(aJourney.getActiveJourney());
        // Registers the new journey's geofences after it is stored, so the stored journey already
        // exists when geofence events arrive.
        GeofenceController.getInstance().addGeofences(aJourney.getGeofences(), mContext);
        // Schedules an automatic stop for this journey. The endJourneyAndUpdateUI, abort and stop
        // paths cancel it through Scheduler.cancelStopActiveJourney.
        Scheduler.scheduleStopActiveJourney(mContext, aJourney.getActiveJourney());
    }

    /**
     * Repair the journey id and then terminate the journey with destination
     * @param mContext
     * @param activeJourney
     * @param pnTraceText
     * @param lat
     * @param lng
     * @param delay
     * @param numOfAttempt
     * @param direction
     */
    public static void repairJIDAndTerminateJoruneyWithDestination(final Context mContext, final ActiveJourney activeJourney, final String pnTraceText, final String lat, final String lng, final String delay, final int numOfAttempt, final Boolean direction) {
        // Looks up the journey id for the driver and trax id. When found, it stores the id and
        // continues with terminateJourneyWithDestination. When the reply has no id, it ends
        // locally without the proof check. Connection errors retry this lookup.
        String server = StaticConstants.getServer(mContext);
        String urlPath = "/api/user/"+activeJourney.getDriverId()+"/journey?trax_id="+activeJourney.getTraxid();
        String url = server+urlPath;
        Logger.debug(TAG, "repairJIDAndTerminateJoruneyWithDestination URL: "+url);

        NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // optInt returns 0 when id_journey is absent or not a number, and 0 is treated as
                // no journey found.
                int jid = response.optInt("id_journey", 0);
                if(jid != 0) {
                    FaxiGeofence geofence = UserHelper.getGeofenceForTrax(activeJourney.getTraxid());
                    if (geofence != null && (geofence.getJid() == null || geofence.getJid().equals(""))) {
                        geofence.setJid(String.valueOf(jid));
                        UserHelper.updateGeofence(geofence);
                    }
                    // The journey keeps a jid it already has. The looked-up id is still the one
                    // passed to the terminate call below.
                    if(activeJourney.getJid() == 0) {
                        activeJourney.setJid(jid);
                        UserHelper.updateActiveJourney(activeJourney);
                    }
                    // The current counter is passed on, so the lookup and the terminate call share
                    // one retry budget. For example, if the lookup succeeded on attempt 3,
                    // terminate starts at 3 and can send at most 97 requests.
                    CommuteUtils.terminateJourneyWithDestination(mContext, String.valueOf(jid), activeJourney, pnTraceText, lat, lng, delay, numOfAttempt, direction);
                } else {
                    // Without an id nothing is sent to the server. The journey is ended with
                    // checkProof false and then stopped locally.
                    CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, false);
                    CommuteUtils.stopJourney(mContext);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if(!(error instanceof FaxiAPIError)) {
                    Logger.error(TAG, "Connection error, next attempt: "+numOfAttempt);
                    int newNumOfAttempt = numOfAttempt + 1;
                    // Tests the raised counter, so starting from 0, at most 100 lookups are sent.
                    // This test, and the jid check used when ending, both come from this method's
                    // own arguments and the stored journey.
                    if(newNumOfAttempt < 100) {
                        CommuteUtils.repairJIDAndTerminateJoruneyWithDestination(mContext, activeJourney, pnTraceText, lat, lng, delay, newNumOfAttempt, direction);
                    } else {
                        // After the limit or a FaxiAPIError the journey is ended and stopped.
                        // checkPoCS runs with the journey's stored jid only when it is not 0.
                        CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, activeJourney.getJid() != 0);
                        CommuteUtils.stopJourney(mContext);
                    }
                } else {
                    CommuteUtils.endJourneyAndUpdateUI(mContext, activeJourney, activeJourney.getJid() != 0);
                    CommuteUtils.stopJourney(mContext);
                }
            }
        });
    }

    /**
     * Abort journey - will send API call to backend and stop all journeys
     * @param mContext
     * @param pnTraceText
     */
    public static void abortJourney(final Context mContext, String pnTraceText) {
        // Ends the running journey on the server with an abort call. When its jid is still 0, it
        // first looks the id up. Every network outcome, success or failure, runs the same local
        // cleanup, so the device always finishes with the journey ended.
        final ActiveJourney activeJourney = UserHelper.getRunningJourney();
        if(activeJourney != null) {
            String pnTrace = "";
            // prefix the pnTrace text with the journey type
            switch(activeJourney.getType()) {
                // For example, type 1 with "manual" gives "passenger-manual". A type other than 0
                // to 3 leaves pnTrace empty, so the caller's text is not sent at all.
                case 0:
                    pnTrace = "driver-"+pnTraceText;
                    break;
                case 1:
                    pnTrace = "passenger-"+pnTraceText;
                    break;
                case 2:
                    pnTrace = "walker-"+pnTraceText;
                    break;
                case 3:
                    pnTrace = "cyclist-"+pnTraceText;
                    break;
            }
            // A known jid goes straight to the abort call. Both callbacks remove all stored
            // geofences, end and save the journey, stop the service and cancel the scheduled stop.
            if(activeJourney.getJid() != 0) {
                NetworkController.getInstance().abortJourney(activeJourney.getJid(), pnTrace, new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                        activeJourney.setEnded(true);
                        UserHelper.saveActiveJourney(activeJourney);
                        CommuteUtils.stopSimpleVerificationService(mContext);
                        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "Error executing abort journey API");
                        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                        activeJourney.setEnded(true);
                        UserHelper.saveActiveJourney(activeJourney);
                        CommuteUtils.stopSimpleVerificationService(mContext);
                        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                    }
                }, 0);
            } else {
                // Try to repair jid and abort again
                Logger.error(TAG, "Journey id is 0, repairing the jid before aborting it...");
                // Same lookup as repairJIDAndTerminateJoruneyWithDestination, but with no retry.
                // Any error falls through to the local cleanup.
                String server = StaticConstants.getServer(mContext);
                String urlPath = "/api/user/"+activeJourney.getDriverId()+"/journey?trax_id="+activeJourney.getTraxid();
                String url = server+urlPath;
                Logger.debug(TAG, "repairJID URL: "+url);

                final String finalPnTrace1 = pnTrace;
                NetworkController.getInstance().genericRequestGetJson(url, new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        Logger.debug(TAG, "repairJID response: "+response.toString());
                        int jid = response.optInt("id_journey", 0);
                        if(jid != 0) {
                            FaxiGeofence geofence = UserHelper.getGeofenceForTrax(activeJourney.getTraxid());
                            if (geofence != null && (geofence.getJid() == null || geofence.getJid().equals(""))) {
                                geofence.setJid(String.valueOf(jid));
                                UserHelper.updateGeofence(geofence);
                            }
                            // The id is set without the zero check used elsewhere, because this
                            // branch is only reached when the stored jid is 0.
                            activeJourney.setJid(jid);
                            UserHelper.updateActiveJourney(activeJourney);
                            // Marks the trace as sent after the id was found. For example,
                            // "passenger-manual" becomes "passenger-manual-AFTERJIDREPAIR".
                            String finalPnTrace2 = finalPnTrace1+"-AFTERJIDREPAIR";
                            NetworkController.getInstance().abortJourney(activeJourney.getJid(), finalPnTrace2, new NetworkController.JsonServerCallback() {
                                @Override
                                public void onSuccessResponse(JSONObject response) {
                                    GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                                    activeJourney.setEnded(true);
                                    UserHelper.saveActiveJourney(activeJourney);
                                    CommuteUtils.stopSimpleVerificationService(mContext);
                                    Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.error(TAG, "Error executing abort journey API");
                                    GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                                    activeJourney.setEnded(true);
                                    UserHelper.saveActiveJourney(activeJourney);
                                    CommuteUtils.stopSimpleVerificationService(mContext);
                                    Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                                }
                            }, 0);
                        } else {
                            // No id was found, so no abort is sent and only the local cleanup
                            // runs.
                            Logger.error(TAG, "Error repairing journey ID");
                            GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                            activeJourney.setEnded(true);
                            UserHelper.saveActiveJourney(activeJourney);
                            CommuteUtils.stopSimpleVerificationService(mContext);
                            Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "Error executing repair jid API");
                        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                        activeJourney.setEnded(true);
                        UserHelper.saveActiveJourney(activeJourney);
                        CommuteUtils.stopSimpleVerificationService(mContext);
                        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                    }
                });
            }
        } else {
            // remove all geofence and simple verification service
            GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
            // With no running journey there is nothing to cancel in Scheduler. Geofences are
            // removed, and UserHelper.endAllJourneys runs instead of ending a single journey.
            UserHelper.endAllJourneys();
            CommuteUtils.stopSimpleVerificationService(mContext);
        }
    }

    /**
     * Stop journey (or transaction)
     * @param mContext
     * @param pnTraceText
     */
    public static void stopJourney(final Context mContext, String pnTraceText) {
        // getDriver picks the call. Drivers stop the journey by jid, while others stop the
        // transaction by transid. Each network outcome runs the same local cleanup as
        // abortJourney.
        final ActiveJourney activeJourney = UserHelper.getRunningJourney();
        if(activeJourney != null) {
            if(activeJourney.getDriver()) {
                if(activeJourney.getJid() != 0) {
                    NetworkController.getInstance().stopJourney(activeJourney.getJid(), "driver-" + pnTraceText, new NetworkController.JsonServerCallback() {
                        @Override
                        public void onSuccessResponse(JSONObject response) {
                            GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                            activeJourney.setEnded(true);
                            UserHelper.saveActiveJourney(activeJourney);
                            CommuteUtils.stopSimpleVerificationService(mContext);
                            Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error(TAG, "Error executing abort journey API as driver.");
                            GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                            activeJourney.setEnded(true);
                            UserHelper.saveActiveJourney(activeJourney);
                            CommuteUtils.stopSimpleVerificationService(mContext);
                            Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                        }
                    }, 0);
                } else {
                    // remove all geofence and simple verification service
                    GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
                    // A driver journey without a jid gets no server call, and unlike the other
                    // branches it does not cancel the scheduled stop.
                    activeJourney.setEnded(true);
                    UserHelper.saveActiveJourney(activeJourney);
                    CommuteUtils.stopSimpleVerificationService(mContext);
                }
            } else {
                // The passenger branch sends the stored transid as it is, with no zero check like
                // the driver's jid check.
                NetworkController.getInstance().stopTransaction(activeJourney.getTransid(), "passenger-"+pnTraceText, new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
                        activeJourney.setEnded(true);
                        UserHelper.saveActiveJourney(activeJourney);
                        CommuteUtils.stopSimpleVerificationService(mContext);
                        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "Error executing abort transaction API as passenger.");
                        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

                        activeJourney.setEnded(true);
                        UserHelper.saveActiveJourney(activeJourney);
                        CommuteUtils.stopSimpleVerificationService(mContext);
                        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
                    }
                }, 0);
            }
        } else {
            // remove all geofence and simple verification service
            GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
            // Same fallback as abortJourney when nothing is running: geofences removed, all
            // journeys ended, and the service stopped.
            UserHelper.endAllJourneys();
            CommuteUtils.stopSimpleVerificationService(mContext);
        }
    }

    /**
     * Stops the running journey
     * @param mContext
     */
    public static void stopJourney(Context mContext) {
        // Local-only stop with no server call and no Scheduler cancel. It is the last step after
        // checkPoCS and after a failed id lookup. All stored geofences are removed whether or not
        // a journey is running.
        ActiveJourney activeJourney = UserHelper.getRunningJourney();
        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);

        if(activeJourney != null) {
            activeJourney.setEnded(true);
            UserHelper.saveActiveJourney(activeJourney);
        } else {
            // With no running journey, UserHelper.endAllJourneys is the fallback. The verification
            // service below is stopped in both branches.
            UserHelper.endAllJourneys();
        }
        CommuteUtils.stopSimpleVerificationService(mContext);
    }

    public static void stopJourneyWithJid(Context mContext, int jid) {
        // Broadcasts the stop-tracking signal first. It then removes every stored geofence, not
        // only this journey's, and ends the journey matched by jid. The verification service is
        // left running.
        Utils.broadcastStopTracking(mContext);
        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
        // An unknown jid leaves nothing to end or cancel. The broadcast and geofence removal above
        // have still happened.
        ActiveJourney activeJourney = UserHelper.getActiveJourneyFromJid(jid);
        if(activeJourney != null) {
            activeJourney.setEnded(true);
            UserHelper.saveActiveJourney(activeJourney);
            Scheduler.cancelStopActiveJourney(mContext, activeJourney);
        }
    }

    /**
     * Will stop only the desired active journey.
     * @param mContext
     * @param activeJourney
     * @param stopVerificationService
     */
    public static void stopSelectedJourney(Context mContext, ActiveJourney activeJourney, boolean stopVerificationService) {
        // activeJourney must not be null, because it is used directly. Every stored geofence is
        // removed regardless of which journey is passed.
        Utils.broadcastStopTracking(mContext);
        GeofenceController.getInstance().removeGeofences(UserHelper.getGeofences(), mContext);
        activeJourney.setEnded(true);
        UserHelper.saveActiveJourney(activeJourney);
        Scheduler.cancelStopActiveJourney(mContext, activeJourney);
        // Callers choose whether the verification service stops too. Passing false leaves it
        // running, for example when another journey still needs it.
        if (stopVerificationService) {
            CommuteUtils.stopSimpleVerificationService(mContext);
        }
    }


}
