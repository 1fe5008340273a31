/*
 * Wraps the app's server calls in one class. Each public method builds a URL from
 * StaticConstants.getServer plus a query string or form parameters, wraps it in one of the request
 * classes, adds it to the shared Volley queue and reports back later through one of the nested
 * callback interfaces. The signed-in user and the selected organisation are read from UserHelper
 * to fill ids, and some replies (login, user data, conversations, platforms) are saved there
 * before the caller is told. init must run before getInstance returns anything but null. Journey
 * calls resend themselves on failure by recursing with a counter, and an expired session is
 * renewed by a refresh login that puts the failed request back on the queue.
 */
package com.dralevia.faxi.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dralevia.faxi.account.statistics.StatisticsItem;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.events.firebase.FirebaseTracker;
import com.dralevia.faxi.fcm.DeviceRegistration;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Accountentry;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.model.entities.TicketToBuy;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.requests.EntityJsonRequest;
import com.dralevia.faxi.net.requests.PostJsonRequest;
import com.dralevia.faxi.net.requests.SimpleJsonObjectRequest;
import com.dralevia.faxi.net.requests.VolleyMultipartRequest;
import com.dralevia.faxi.net.responses.OrganisationResponse;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.dralevia.faxi.utils.BackgroundUtilsKotlin;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.OrganisationField;
import com.dralevia.faxi.utils.OrganisationRouteData;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method returns as soon as its request is queued, and the result comes later through
 * the callback. Volley's three-argument RequestQueue delivers listeners on the main thread, so
 * callbacks may touch views but must not block.
 */
public class NetworkController {
    private static final String TAG = "NetworkController";

    /**
     * Set by init and replaced on each later call. It is null until init has run, so getInstance
     * must not be used before then.
     */
    private static NetworkController instance;

    /**
     * Static so that it outlives instances. The first constructor call creates and starts it, and
     * every later NetworkController reuses it, including the cache directory taken from that first
     * context.
     */
    private static RequestQueue queue;
    /**
     * Per-instance context used for server lookups, string resources, preferences and request
     * construction. A second init swaps it while the queue stays the same.
     */
    private Context context;

    public static NetworkController getInstance() {
        return instance;
    }

    /**
     * Builds a fresh controller on every call. The queue is not rebuilt, because the constructor
     * only creates it when the static field is still null.
     */
    public static void init(Context appContext) {
        instance = new NetworkController(appContext);
    }

    public NetworkController(Context context) {
        this.context = context;

        if (queue == null) {
            // 1024 × 1024 bytes gives a 1 MB disk cache in the app cache directory. Volley uses it
            // for responses to requests that allow caching.
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
            // HurlStack does the HTTP work over HttpURLConnection, and BasicNetwork adds Volley's
            // retry and response handling on top.
            BasicNetwork network = new BasicNetwork(new HurlStack());

            // A thread pool size of 1 gives a single network dispatcher, so network requests run
            // one at a time in queue order. A slow call delays every call queued after it,
            // including the journey retries further down.
            queue = new RequestQueue(cache, network, 1);
            // Starts the cache and network dispatcher threads. Without this, added requests would
            // sit in the queue and never be sent.
            queue.start();
        }
    }

    public void cancelAllAPICalls() {
        try {
            // Cancels every queued or in-flight request, whichever screen added it. Volley does
            // not deliver listeners for cancelled requests, so callers waiting on those callbacks
            // hear nothing at all.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Matching every request is what makes this a cancel-all rather than a cancel
                    // by tag.
                    return true;
                }
            });
        } catch (NullPointerException npe) {
            // Reached when the static queue was never created because no controller has been
            // constructed yet.
            Logger.error(TAG, "No scheduled API calls.");
        }
    }

    /**
     * Used only by handleExpiredSession, to put a failed request back on the shared queue once the
     * refresh login has succeeded.
     */
    private void addRequestToQueue(Request req) {
        queue.add(req);
    }

    /**
     * Renews a session by logging in again with the stored email and password in refresh mode,
     * then re-adds the failed request so it runs under the new sid. The renewal itself is not
     * retried. On failure only a log line is written, and the failed request's own listener is
     * never called.
     */
    public void handleExpiredSession(final Request failedReq) {
        User u = UserHelper.getUser();
        // The platform id comes from the stored user. With no user it stays null, so logIn leaves
        // the idpltf field out of the form.
        Integer idpltf = u != null ? u.getIdpltf() : null;
        Platform p;
        String service;
        // The assignment inside the condition keeps the platform only when the id exists and
        // UserHelper finds a matching Platform. Otherwise the service name falls back to the fixed
        // literal below.
        if (idpltf != null && (p = UserHelper.getPlatform(idpltf)) != null) {
            service = p.getService();
        } else {
            service = "Faxi";
        }

        // isRefresh true makes logIn call back with a null entity. It skips parsing a User,
        // switching servers and registering the device, but it still saves the email, the password
        // and the new sid.
        logIn(UserHelper.getEmail(), UserHelper.getPassword(), true, idpltf, service, new EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity user) {
                Logger.error(TAG, "Session renewed successfully");
                addRequestToQueue(failedReq);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Error renewing session");
            }
        });
    }

    /**
     * Plain GET on a URL built by the caller; the JSON object is passed on unchanged. The callback
     * may be null: the request still runs and its result is dropped.
     */
    public void genericRequestGetJson(String url, final JsonServerCallback callback) {
        Logger.debug(TAG, "genericRequestGetJson URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response1 -> {
                    Logger.debug(TAG, "genericRequestGetJson RESPONSE: " + "arrived");
                    if (callback != null) {
                        callback.onSuccessResponse(response1);
                    }
                },
                error -> {
                    // A FaxiAPIError carries the server's code and text, so it is logged with
                    // both. Any other VolleyError is logged as a connection problem with its
                    // message. The same split recurs in most handlers in this class.
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "genericRequestGetJson ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "genericRequestGetJson Connection error : " + error.getMessage());
                    }
                    if (callback != null) {
                        callback.onErrorResponse(error);
                    }
                });

        queue.add(entityJsonRequest);
    }

    /**
     * POST with form parameters supplied by the caller; the raw response body goes to the callback
     * as an unparsed String. params must be non-null, because it is logged with toString before
     * the request is built.
     */
    public void genericPostJsonRequest(String url, final Map<String, String> params, final StringServerCallback callback) {
        Logger.debug(TAG, "genericPostJsonRequest URL: " + url);
        Logger.debug(TAG, "genericPostJsonRequest params: " + params.toString());

        PostJsonRequest genericPostJSONRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("genericPostJsonRequest RESPONSE: " + response);
                    if (callback != null) {
                        callback.onSuccessResponse(response);
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "genericPostJsonRequest ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        // Connection failures of this POST are logged under the
                        // genericRequestGetJson label, which matters when searching logs.
                        Logger.error(TAG, "genericRequestGetJson Connection error : " + error.getMessage());
                    }
                    if (callback != null) {
                        callback.onErrorResponse(error);
                    }
                });

        queue.add(genericPostJSONRequest);
    }

    /**
     * Sends a direct message to one user. Sender id and organisation id come from the stored user
     * and the selected organisation. The result is parsed into a JSONObject before the callback
     * runs, so callers get an object rather than the raw string.
     */
    public void sendMessage(String message, String toUserId, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/message/";
        Logger.debug(TAG, "sendMessage URL: " + url);
        String oid = "";
        String from = "";

        // from is assigned only after the organisation lookup succeeds. A missing user or a
        // missing organisation therefore leaves both from and oid as empty strings, and the
        // request is still sent.
        try {
            String userId = UserHelper.getUser().getId();
            oid = String.valueOf(UserHelper.getSelectedOrganisation().getId());
            from = userId;
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        // The link embeds the recipient, sender and organisation ids. The %%MID%% token is sent
        // literally, because this code never substitutes it.
        String link = StaticConstants.getServer(context) + "/message.php?recuid=" + toUserId + "&seluid=" + from + "&oid=" + oid + "&selmid=%%MID%%";

        Map<String, String> params = new HashMap<>();
        params.put("to", toUserId);
        params.put("oid", oid);
        params.put("from", from);
        // The %%SCREENNAME%% token is also sent as it stands; nothing in this method fills it in.
        params.put("subject", "You have received a new email from %%SCREENNAME%%");
        params.put("what", "MsgNotif");
        params.put("type", "U");
        params.put("notify", "email");
        params.put("text", message);
        params.put("link", link);
        params.put("app", "A");

        Logger.debug(TAG, "sendMessage PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "sendMessage RESPONSE: " + response);

                    // A body that is not JSON leaves this empty object in place. The caller then
                    // gets onSuccessResponse with an empty JSONObject rather than an error.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Neither callback method is null-checked in this method, so callers must
                    // always pass a callback.
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "sendMessage ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "sendMessage Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Posts readfrom (the given user) and readto (the signed-in user). The request travels as a
     * POST carrying _method=PUT in the query. With no stored user, readto is sent as an empty
     * string.
     */
    public void updateReadMessages(String fromUserId, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/message/?_method=PUT";
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        Logger.debug(TAG, "updateReadMessages URL: " + url);

        Map<String, String> params = new HashMap<>();
        // fromUserId is a String, so this resolves to String.valueOf(Object). A null id is sent as
        // the four-letter text null rather than throwing.
        params.put("readfrom", String.valueOf(fromUserId));
        params.put("readto", userId);

        Logger.debug(TAG, "updateReadMessages PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "updateReadMessages RESPONSE: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateReadMessages ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "updateReadMessages Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches the signed-in user's record with allgroupsusers=1 and turns it into a list of
     * Recipient objects with ResponseParser before calling back. With no stored user the path
     * collapses to /api/user/?allgroupsusers=1&app=A.
     */
    public void loadMessageRecipients(final RecipientCallback callback) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            Logger.error(TAG, "loadMessageRecipients NullPointerException: " + exp.toString());
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "?allgroupsusers=1&app=A";
        Logger.debug(TAG, "loadMessageRecipients URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response1 -> {
                    Logger.debug(TAG, "loadMessageRecipients RESPONSE: " + "arrived");
                    List<Recipient> recipients = ResponseParser.parseRecipientsResponse(response1);
                    if (callback != null) {
                        callback.onSuccessResponse(recipients);
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "loadMessageRecipients ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "loadMessageRecipients Connection error");
                    }
                    if (callback != null) {
                        callback.onErrorResponse(error);
                    }
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Loads one page of conversations for the signed-in user. The holder is deserialized with Gson
     * through the getTypeToken override below.
     */
    public void loadConversations(final ConversationsListServerCallback callback, int offset) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            Logger.error(TAG, "loadConversations NullPointerException: " + exp.toString());
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/message/conversations?uid=" + userId + "&app=A";
        // An offset of zero or less adds nothing, so the first page is requested. For example,
        // offset 20 appends &offset=20.
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        Logger.debug(TAG, "loadConversations URL: " + url);

        EntityJsonRequest<ConversationsHolder> entityJsonRequest = new EntityJsonRequest<ConversationsHolder>(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    // Saved through UserHelper before the callback, so the stored copy is already
                    // current when onSuccessResponse runs.
                    UserHelper.saveConversationsHolder(response);

                    Logger.debug(TAG, "loadConversations RESPONSE: " + "arrived");
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "loadConversations ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "loadConversations Connection error");
                    }

                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Type getTypeToken() {
                // The anonymous TypeToken subclass keeps the generic type at runtime, which Gson
                // needs in order to build the right class from the body.
                return new TypeToken<ConversationsHolder>() {
                }.getType();
            }
        };

        queue.add(entityJsonRequest);
    }

    /**
     * Loads up to 50 messages between the signed-in user (from) and userId (to). offset behaves as
     * in loadConversations: zero or less is omitted.
     */
    public void loadSingleConversation(final MessagesListServerCallback callback, String userId, int offset) {
        String fromUId = "";
        try {
            fromUId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            Logger.error(TAG, "loadSingleConversations NullPointerException: " + exp.toString());
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/message/?from=" + fromUId + "&to=" + userId + "&count=50";
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        Logger.debug(TAG, "loadSingleConversations URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "loadSingleConversations RESPONSE: " + "arrived");

                    // Parsing moves to a background task, which is also handed the callback. This
                    // listener therefore never calls onSuccessResponse itself, and the success
                    // path depends on that task reporting.
                    BackgroundUtilsKotlin.INSTANCE.parseMessagesTask(callback, response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "loadSingleConversations ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "loadSingleConversations Connection error");
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Sets the user's need field on the server via POST with _method=PUT. The user id goes in both
     * the path and the form. The locally stored user is updated only after the server answers.
     */
    public void updateTransportationMode(String transportMode, final JsonServerCallback callback) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "?_method=PUT";

        Logger.debug(TAG, "updateTransportationMode URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("id", userId);
        params.put("need", transportMode);
        params.put("app", "A");

        Logger.debug(TAG, "updateTransportationMode PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "updateTransportationMode RESPONSE: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                        Logger.error(TAG, "updateTransportationMode JSONException: " + exp.toString());
                    }

                    // The local copy is updated on any non-error reply, even when the body failed
                    // to parse above. A stored user must exist at that moment.
                    User user = UserHelper.getUser();
                    user.setNeed(transportMode);
                    UserHelper.updateUser(user);

                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateTransportationMode ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "updateTransportationMode Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches the user record for an organisation and saves it through UserHelper before passing
     * it on. A non-zero selectedOrgId is used directly. With 0 and a selected organisation whose
     * id is 12, the URL becomes /api/user/?oid=12&app=A. With no selected organisation, the
     * initial /api/user?app=A stays, with no oid.
     */
    public void getUserData(int selectedOrgId, final EntityServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user?app=A";
        if (selectedOrgId != 0) {
            url = StaticConstants.getServer(context) + "/api/user/?oid=" + selectedOrgId + "&app=A";
        } else {
            try {
                // no organisation id given, fall back to the selected organisation
                String org = Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId() + "";
                url = StaticConstants.getServer(context) + "/api/user/?oid=" + org + "&app=A";
            } catch (NullPointerException npe) {
                // no oid
                npe.printStackTrace();
            }
        }

        Logger.debug(TAG, "getUserData URL: " + url);
        // Deserialized as User through the getTypeToken override further down. Without that
        // override the generic request could not tell Gson which class to build.
        EntityJsonRequest entityJsonRequest = new EntityJsonRequest<User>(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getUserData RESPONSE: " + "arrived");
                    // Stored before the callback, so code inside onSuccessResponse that reads the
                    // user from UserHelper sees the new values.
                    UserHelper.saveOrUpdate(response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getUserData ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getUserData Connection error");
                    }
                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Type getTypeToken() {
                return new TypeToken<User>() {
                }.getType();
            }
        };

        queue.add(entityJsonRequest);
    }

    /**
     * GET on a URL built by the caller. The body is deserialized as a User and passed on. Unlike
     * getUserData, nothing is saved to UserHelper.
     */
    public void hiJackUser(String url, final EntityServerCallback callback) {
        Logger.debug(TAG, "hiJackUser URL: " + url);
        EntityJsonRequest<User> entityJsonRequest = new EntityJsonRequest<User>(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "hiJackUser RESPONSE: " + "arrived");
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "hiJackUser ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "hiJackUser Connection error");
                    }
                    callback.onErrorResponse(error);
                })

        {
            @Override
            protected Type getTypeToken() {
                return new TypeToken<User>() {
                }.getType();
            }
        };

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches payment fee settings for the organisation id passed in. When there is no stored user
     * or user id, the path uses the literal id 0. ResponseParser.parseWalletConfig converts the
     * JSON before the callback.
     */
    public void getWalletConfig(int selectedOrgId, final EntityServerCallback callback) {
        String userId = "0";
        if (UserHelper.getUser() != null && UserHelper.getUser().getId() != null) {
            userId = UserHelper.getUser().getId();
        }

        String url = StaticConstants.getServer(context) + "/api/user/" + userId +
                "/paymentfees?oid=" + selectedOrgId + "&app=A";
        Logger.debug(TAG, "getWalletConfig URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getWalletConfig RESPONSE: " + "arrived");

                    callback.onSuccessResponse(ResponseParser.parseWalletConfig(response));
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getWalletConfig ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getWalletConfig Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches route data from a full URL given by the caller. Success needs both a status equal to
     * OK (ignoring case) and a non-null parse result. A different status, a null parse result or a
     * missing status field each become a FaxiAPIError built from the body's errc, kind, rc and
     * error fields.
     */
    public void fetchOrganisationRouteData(String routeDataURL, final OrganisationRouteDataCallback callback) {
        Logger.debug(TAG, "fetchOrganisationRouteData URL: " + routeDataURL);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                routeDataURL,
                null,
                response -> {
                    Logger.debug(TAG, "fetchOrganisationRouteData RESPONSE: " + "arrived");
                    try {
                        // getString throws JSONException when status is absent, which sends
                        // control to the catch block rather than the status-mismatch branch.
                        if (response.getString("status").equalsIgnoreCase("OK")) {
                            OrganisationRouteData or = ResponseParser.parseOrganisationRouteData(response);
                            if (or != null) {
                                callback.onSuccessResponse(or);
                            } else {
                                // mimic the existing response format
                                FaxiAPIError err = new FaxiAPIError();
                                // errc falls back to 9002 when the body lacks it, and the error
                                // text falls back to the string resource looked up for that code.
                                // The caller gets a message even from a bare body.
                                err.setErrc(response.optInt("errc", 9002));
                                err.setKind(response.optString("kind", "error"));
                                err.setRc(response.optString("rc", "error"));
                                err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                                callback.onErrorResponse(err);
                            }
                        } else {
                            // mimic the existing response format
                            FaxiAPIError err = new FaxiAPIError();
                            err.setErrc(response.optInt("errc", 9002));
                            err.setKind(response.optString("kind", "error"));
                            err.setRc(response.optString("rc", "error"));
                            err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                            callback.onErrorResponse(err);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        FaxiAPIError err = new FaxiAPIError();
                        err.setErrc(response.optInt("errc", 9002));
                        err.setKind(response.optString("kind", "error"));
                        err.setRc(response.optString("rc", "error"));
                        err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                        callback.onErrorResponse(err);
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "fetchOrganisationRouteData ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "fetchOrganisationRouteData Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches journey history 50 at a time, with pageValue as the offset. Lookups stop at the
     * first exception: a missing user leaves userId empty and oid 0, while a missing organisation
     * keeps the user id and leaves oid 0. The request is sent either way.
     */
    public void getJourneys(final JsonServerCallback callback, int pageValue) {
        String userId = "";
        int oid = 0;
        try {
            userId = UserHelper.getUser().getId();
            oid = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException exp) {
            Logger.error(TAG, "getJourneys NullPointerException: " + exp.toString());
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/journey" + "/history" + "&count=" + 50 + "&offset=" + pageValue + "&oid=" + oid + "&show_pocs_only=" + 1;
        Logger.debug(TAG, "getJourneys URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getJourneys RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    // Unlike the other handlers, errors of any other type are not logged here, but
                    // they still reach the callback.
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getJourneys ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Both the stored user and the selected organisation are required. Objects.requireNonNull
     * throws NullPointerException on the calling thread before anything is queued.
     */
    public void getTravelTimes(final JsonServerCallback callback) {
        String uid = Objects.requireNonNull(UserHelper.getUser()).getId();
        String selectedOid = String.valueOf(Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId());

        String url = StaticConstants.getServer(context) + "/api/user/" + uid + "/traveltimes" + "?oid=" + selectedOid + "&app=A";
        Logger.debug(TAG, "getTravelTimes URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getTravelTimes RESPONSE: " + "arrived");

                    try {
                        // traveltimes is read as a string and parsed into an array, and only the
                        // first entry is passed on. An empty array gives a null JSONObject, so
                        // onSuccessResponse must accept null.
                        JSONArray jsonArray = new JSONArray(response.getString("traveltimes"));
                        JSONObject res = null;
                        if (jsonArray.length() > 0) {
                            res = jsonArray.getJSONObject(0);
                        }
                        callback.onSuccessResponse(res);
                    } catch (JSONException ex) {
                        // mimic the existing response format
                        FaxiAPIError err = new FaxiAPIError();
                        err.setErrc(response.optInt("errc", 9002));
                        err.setKind(response.optString("kind", "error"));
                        err.setRc(response.optString("rc", "error"));
                        err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                        callback.onErrorResponse(err);
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getTravelTimes ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getTravelTimes Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Saves one leave time and one return time for the whole week: the same morningHour and
     * eveningHour go into every mon_ through sun_ field, and weekdays is fixed at N. As in
     * getTravelTimes, a missing organisation or user throws NullPointerException before queuing.
     */
    public void updateTravelTimes(String morningHour, String eveningHour, final StringServerCallback callback) {
        String oid = String.valueOf(Objects.requireNonNull(UserHelper.getSelectedOrganisation()).getId());
        String uid = Objects.requireNonNull(UserHelper.getUser()).getId();
        String url = (StaticConstants.getServer(context) + "/api/user/" + uid + "/traveltimes/?_method=PUT");
        Logger.debug(TAG, "updateTravelTimes URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("oid", oid);
        params.put("weekdays", "N");
        params.put("mon_leave", morningHour);
        params.put("mon_return", eveningHour);
        params.put("tue_leave", morningHour);
        params.put("tue_return", eveningHour);
        params.put("wed_leave", morningHour);
        params.put("wed_return", eveningHour);
        params.put("thu_leave", morningHour);
        params.put("thu_return", eveningHour);
        params.put("fri_leave", morningHour);
        params.put("fri_return", eveningHour);
        params.put("sat_leave", morningHour);
        params.put("sat_return", eveningHour);
        params.put("sun_leave", morningHour);
        params.put("sun_return", eveningHour);
        params.put("app", "A");

        Logger.debug(TAG, "updateTravelTimes PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "updateTravelTimes RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateTravelTimes ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "updateTravelTimes Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Posts parameters built by the caller to /api/user/ and then checks the body itself. Only rc
     * equal to "ok" counts as success; any other rc becomes a FaxiAPIError. HTTP and connection
     * errors pass straight to the callback and are not logged here.
     */
    public void joinUserGroup(final Map<String, String> params, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user/";
        Logger.debug(TAG, "joinUserGroup URL: " + url);
        Logger.error(TAG, "joinUserGroup PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "joinUserGroup RESPONSE:  " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws when rc is missing, which lands in the catch below
                        // rather than in the API-error branch.
                        String ok = jsonObject.getString("rc");

                        if (ok.equals("ok")) {
                            callback.onSuccessResponse(jsonObject);
                        } else {
                            FaxiAPIError err = new FaxiAPIError();
                            err.setErrc(jsonObject.optInt("errc", 9002));
                            err.setKind(jsonObject.optString("kind", "error"));
                            err.setRc(jsonObject.optString("rc", "error"));
                            err.setError(jsonObject.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                            Logger.error(TAG, "joinUserGroup ERROR: rc: " + err.getErrc() + ", msg: " + err.getMessage());
                            callback.onErrorResponse(err);
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        // A body that is not JSON, or that lacks rc, is reported with a null
                        // error. onErrorResponse implementations used here must therefore accept
                        // null.
                        callback.onErrorResponse(null);
                    }
                },
                error -> {
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Same flow as joinUserGroup, but posted to the platform-specific joino path; for example,
     * platform "3" gives /api/user/3/joino. Its API-error log line reuses the joinUserGroup label.
     */
    public void joinUserGroupNoPassword(final Map<String, String> params, final String platform, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user/" + platform + "/joino";
        Logger.debug(TAG, "joinUserGroupNoPassword URL: " + url);
        Logger.error(TAG, "joinUserGroupNoPassword PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "joinUserGroupNoPassword RESPONSE:  " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String ok = jsonObject.getString("rc");

                        if (ok.equals("ok")) {
                            callback.onSuccessResponse(jsonObject);
                        } else {
                            FaxiAPIError err = new FaxiAPIError();
                            err.setErrc(jsonObject.optInt("errc", 9002));
                            err.setKind(jsonObject.optString("kind", "error"));
                            err.setRc(jsonObject.optString("rc", "error"));
                            err.setError(jsonObject.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                            Logger.error(TAG, "joinUserGroup ERROR: rc: " + err.getErrc() + ", msg: " + err.getMessage());
                            callback.onErrorResponse(err);
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        callback.onErrorResponse(null);
                    }
                },
                error -> {
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }


    /**
     * Sends the activation key and the current language code in a GET and passes the JSON reply on
     * untouched. The key is placed into the query exactly as given.
     */
    public void verifyEmail(String key, final JsonServerCallback callback) {
        String lang = Utils.getLanguageCode();
        String url = StaticConstants.getServer(context) + "/api/user/?activate=" + key + "&lang=" + lang;
        Logger.debug(TAG, "verifyEmail URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "verifyEmail RESPONSE: " + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "verifyEmail ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "verifyEmail Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(entityJsonRequest);
    }

    /**
     * Signs in by posting the credentials to /api/session, with headers for language, country,
     * build and version. Every success stores the email, the password and the sid. A refresh only
     * confirms the session and calls back with null. A full login also stores the parsed User,
     * sets up tracking, may switch the server to the user's platform and registers the device
     * before calling back with the user.
     */
    public void logIn(String username, String password, boolean isRefresh, final Integer platform, final String service, EntityServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/session";

        Logger.debug(TAG, "logIn URL: " + url);
        Map<String, String> params = new HashMap<>();
        params.put("login", username);
        params.put("password", password);
        params.put("logansrun", "7200");
        params.put("app", "A");

        // refresh=1 is sent only when isRefresh is true, which is how handleExpiredSession reuses
        // this method for session renewal.
        if (isRefresh) {
            params.put("refresh", "1");
        }

        // Both are optional: a null platform or a null service leaves that field out of the form
        // entirely.
        if (platform != null) {
            params.put("idpltf", String.valueOf(platform));
        }

        if (service != null) {
            params.put("service", service);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("lang", Utils.getLanguageCode());
        headers.put("country", Utils.getUserCountry(context));
        headers.put("appBuildNumber", String.valueOf(116));
        headers.put("appVersion", "5.1");

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                headers,
                url,
                response -> {
                    Logger.debug(TAG, "login RESPONSE: " + "arrived ");
                    User user;

                    // Credentials are stored before any parsing, so handleExpiredSession can
                    // replay them later even if the sid parse below fails.
                    UserHelper.saveEmail(username);
                    UserHelper.savePassword(password);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without sid stores an empty string as the session id. A reply
                        // that is not JSON leaves the previous sid untouched.
                        UserHelper.saveSid(jsonObject.optString("sid", ""));
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                        Logger.error(TAG, "JSONException: " + exp.toString());
                    }

                    // just a check for session renew
                    if (isRefresh) {
                        callback.onSuccessResponse(null);
                    } else {
                        // The same raw body is parsed a second time, now with Gson into a User,
                        // because the refresh branch above needs no User at all.
                        user = new GsonBuilder().create().fromJson(response, User.class);
                        UserHelper.saveOrUpdate(user);

                        Logger.debug(TAG, "Logged in to platform: " + user.getIdpltf());

                        Platform p = UserHelper.getPlatform(user.getIdpltf());
                        FirebaseTracker.getFirebaseTracker().setupUserAfterLoggingIn(user.getId(), String.valueOf(user.getIdpltf()));

                        if (p != null) {
                            String platformServer = String.format(Locale.ROOT, "https://%s", p.getUrl());
                            // do we have a different server URL than what we actually use?
                            if (!platformServer.equals(StaticConstants.getServer(context))) {
                                // change it
                                StaticConstants.updateSelectedServer(context, platformServer);
                            } else {
                                Logger.debug(TAG, "No need to change the server URL, configs match!");
                            }
                        } else {
                            Logger.error(TAG, "Platform is NULL, cannot check if url change is needed!");
                        }

                        // Device registration runs after the possible server switch and before the
                        // caller is told that login succeeded.
                        DeviceRegistration deviceRegistration = new DeviceRegistration(context);
                        deviceRegistration.register();

                        callback.onSuccessResponse(user);
                    }
                },
                error -> {
                    if (error.networkResponse != null) {
                        Logger.error(TAG, "logIn Connection error");
                    }
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "logIn ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Creates an account by posting email, password, platform id, consent and device details.
     * regid comes from the registration_id default preference, with "" as the fallback when unset.
     * deviceid is Settings.Secure.ANDROID_ID. A non-JSON reply counts as success with an empty
     * object.
     */
    public void registerAccount(String email, String p, final String consent, final int platformId, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user/";
        Logger.debug(TAG, "registerAccount URL: " + url);

        String registrationId = PreferenceManager.getDefaultSharedPreferences(context).getString("registration_id", "");
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Logger.error("Regid: " + registrationId);
        Logger.error("DeviceId: " + deviceId);

        Map<String, String> params = new HashMap<>();
        params.put("orig", "android");
        params.put("email", email);
        params.put("pwd", p);
        params.put("idpltf", String.valueOf(platformId));
        params.put("consent", consent);
        params.put("app", "A");

        if (registrationId != null) {
            params.put("regid", registrationId);
        }

        params.put("deviceid", deviceId);
        params.put("type", "A");
        params.put("lang", Utils.getLanguageCode());

        // keep the password out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        // The log map is a copy, so removing pwd here keeps the password out of the log while it
        // stays in the params that are posted.
        loggedParams.remove("pwd");
        Logger.debug(TAG, "registerAccount PARAMS: " + loggedParams.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "registerAccount RESPONSE: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "registerAccount ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "registerAccount Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Reads the organisation's gDesc key in a GET and passes the JSON on unchanged.
     * getGroupUniqueId follows the same pattern with a different key.
     */
    public void getGroupDescription(int idorg, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/organisation/" + idorg + "?" + "key" + "=" + "gDesc" + "&app=A";
        Logger.debug(TAG, "getGroupDescription URL: " + url);

        SimpleJsonObjectRequest simpleJsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getGroupDescription RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getGroupDescription ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getGroupDescription Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(simpleJsonObjectRequest);
    }

    /**
     * Posts place parameters built by the caller and returns the raw body as a string. params must
     * be non-null, because it is logged first.
     */
    public void createPlace(final Map<String, String> params, final StringServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/place/";
        Logger.debug(TAG, "createPlace URL: " + url);
        Logger.debug(TAG, "createPlace PARAMS: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "createPlace RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },

                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "createPlace ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "createPlace Connection error");
                    }
                    callback.onErrorResponse(error);

                });
        queue.add(postJsonRequest);
    }

    /**
     * Posts a no-reply mail with what fixed to cashout. subject and message are sent as given, and
     * the raw reply body is returned.
     */
    public void sendMail(String subject, String message, final StringServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/tool/sendnoreply";
        Logger.debug(TAG, "sendMail URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("subject", subject);
        params.put("message", message);
        params.put("what", "cashout");

        Logger.debug(TAG, "sendMail PARAMS: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "sendMail RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },

                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "sendMail ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "sendMail Connection error");
                    }
                    callback.onErrorResponse(error);

                });
        queue.add(postJsonRequest);
    }

    /**
     * Updates the signed-in user with form fields built by the caller, via POST with _method=PUT.
     * With no stored user the id is empty, and the path becomes /api/user/?_method=PUT&app=A.
     */
    public void updateUserInfo(final Map<String, String> params, final StringServerCallback callback) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "?_method=PUT&app=A";
        Logger.debug(TAG, "updateUserInfo URL: " + url);
        Logger.debug(TAG, "updateUserInfo PARAMS: " + params.toString());

        PostJsonRequest entityJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "updateUserInfo RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "updateUserInfo Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(entityJsonRequest);
    }

    /**
     * Fetches one organisation, deserialized as OrganisationResponse. HTTP and connection errors
     * go to the callback without being logged here.
     */
    public void getOrganisationById(String organisationId, final EntityServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/organisation/" + organisationId;
        Logger.debug(TAG, "getOrganisationById URL: " + url);

        EntityJsonRequest<OrganisationResponse> entityJsonRequest = new EntityJsonRequest<OrganisationResponse>(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getOrganisationById RESPONSE: " + response.toString());
                    // An empty organisation list becomes a 9002 FaxiAPIError with the matching
                    // string resource. Success therefore always carries at least one organisation.
                    if (response.getOrganisations().size() > 0) {
                        callback.onSuccessResponse(response);
                    } else {
                        FaxiAPIError err = new FaxiAPIError();
                        err.setErrc(9002);
                        err.setKind("error");
                        err.setRc("error");
                        err.setError(Utils.getStringResourceByErrorNumber(context, err.getErrc()));
                        callback.onErrorResponse(err);
                    }
                },
                error -> {
                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Type getTypeToken() {
                return new TypeToken<OrganisationResponse>() {
                }.getType();
            }
        };

        queue.add(entityJsonRequest);
    }

    /**
     * Builds a search query for suggested users of the selected organisation and returns them as
     * BrowseCommunityItem objects parsed by ResponseParser. arrival, leave and recurring must be
     * non-null, because equals and endsWith are called on them.
     */
    public void getUserSuggestions(final String transport, String arrival, String leave, String recurring, int locationRadius, boolean customDate, final SuggestionListServerCallback callback) {
        String uid = "";
        String oid = "";
        try {
            uid = UserHelper.getUser().getId();
            oid = String.valueOf(UserHelper.getSelectedOrganisation().getId());
        } catch (NullPointerException exp) {
            // The toString result is discarded, so nothing is logged. A missing user leaves both
            // ids empty, and a missing organisation leaves only oid empty.
            exp.toString();
        }
        String url;
        // count=100 and tt=1 are fixed; tol carries locationRadius as given.
        url = StaticConstants.getServer(context) + "/api/search?oid=" + oid + "&uid=" + uid + "&count=" + 100 + "&app=A" + "&tt=" + 1;
        url = url + "&tol=" + locationRadius;

        // customDate replaces the transport filter with cd=1, and the two checks below then skip
        // arrival and leave. Otherwise for=transport is sent, and each non-empty time is converted
        // to UTC HHmm.
        if (customDate) {
            url = url + "&cd=" + 1;
        } else {
            url = url + "&for=" + transport;
        }

        if (!arrival.equals("") && !customDate) {
            String arrivalHHmm = Utils.convertLocalTimeToUTCHHmm(arrival);
            url = url + "&arrival=" + arrivalHHmm;
        }

        if (!leave.equals("") && !customDate) {
            String leaveHHmm = Utils.convertLocalTimeToUTCHHmm(leave);
            url = url + "&leave=" + leaveHHmm;
        }

        // Only one trailing | is removed. For example, "1|3|5|" becomes &day=1|3|5, while an empty
        // string, or a lone "|", adds no day filter.
        if (recurring.endsWith("|")) {
            recurring = recurring.substring(0, recurring.length() - 1);
        }

        if (!recurring.equals("")) {
            url = url + "&day=" + recurring;
        }

        Logger.debug(TAG, "getUserSuggestions URL: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getUserSuggestions RESPONSE: " + "arrived");
                    callback.onSuccessResponse(ResponseParser.parseSuggestions(context, response));
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getUserSuggestions ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getUserSuggestions Connection error");
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches the user's passenger tickets. Parsing and the callback happen in a background task
     * that receives the context and the user id.
     */
    public void getTickets(boolean usePaging, int offset, final TicketListServerCallback callback) {
        String uid = "";
        try {
            uid = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
            Logger.error(TAG, "getTickets NullPointerException: " + exp.toString());
        }

        // Paging is opt-in: usePaging true with offset 40 adds &offset=40, and usePaging false
        // omits the offset whatever its value.
        String url = StaticConstants.getServer(context) + "/api/ticket?uid=" + uid + (usePaging ? "&offset=" + offset : "")
                + "&filter=passenger" + "&app=A";

        Logger.debug(TAG, "getTickets URL: " + url);

        // Copied into a final local because uid is reassigned above, and a lambda can only capture
        // effectively final variables.
        final String userId = uid;

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    BackgroundUtilsKotlin.INSTANCE.parseTicketsTask(context, callback, response, userId);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getTickets ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getTickets Connection error");
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * GETs the signed-in user's record with profile=1, with uid set to hijackId and oid set to the
     * selected organisation, and returns the JSON unchanged. userId is copied only after the
     * organisation lookup succeeds, so a missing organisation leaves both ids empty.
     */
    public void getUserTravelTimes(String hijackId, final JsonServerCallback callback) {
        String userId = "";
        String oid = "";
        try {
            String currentUserId = UserHelper.getUser().getId();
            oid = String.valueOf(UserHelper.getSelectedOrganisation().getId());
            userId = currentUserId;
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "?profile=1" + "&uid=" + hijackId + "&oid=" + oid + "&app=A";

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getUserTravelTimes RESPONSE: " + "arrived");
                    Logger.debug(TAG, "getUserTravelTimes RESPONSE: " + "value : " + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getUserTravelTimes ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getUserTravelTimes Connection error");
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Fetches statistics for hijackId within the selected organisation. detailed is used only by
     * ResponseParser.parseStatistic when building the list. The same rule applies as above: a
     * missing organisation leaves both ids empty.
     */
    public void getUserStatistics(String hijackId, boolean monthly, boolean detailed, final StatisticsItemListServerCallback callback) {
        String oid = "";
        String userId = "";
        try {
            String currentUserId = UserHelper.getUser().getId();
            oid = String.valueOf(UserHelper.getSelectedOrganisation().getId());
            userId = currentUserId;
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/stat?" + "uid=" + hijackId + "&oid=" + oid + "&app=A";

        if (monthly) {
            // Calendar.MONTH is zero-based, hence the + 1: in March it returns 2, and month=3 is
            // sent. Year and month come from two separate Calendar.getInstance calls.
            url += "&year=" + Calendar.getInstance().get(Calendar.YEAR) +
                    "&month=" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        }

        Logger.debug(TAG, "getUserStatistics url: " + url);

        SimpleJsonObjectRequest entityJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getUserStatistics RESPONSE: " + "arrived");
                    callback.onSuccessResponse(ResponseParser.parseStatistic(response, context, detailed));
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getUserStatistics ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getUserStatistics Connection error");
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(entityJsonRequest);
    }

    /**
     * Uploads the app log file as a multipart POST part named file. The callback may be null. The
     * log bytes are taken from Utils.getLogFileBytes inside getByteData, not when this method is
     * called.
     */
    public void uploadLogs(final UploadLogsCallback callback) {
        String userId = "noUser";
        String email = "noEmail";
        try {
            userId = UserHelper.getUser().getId();
            email = UserHelper.getUser().getEmail();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
            userId = "noUser";
            email = "noEmail";
        }

        // Joins email, user id, a Locale.ROOT timestamp and _A.zip, falling back to noEmail and
        // noUser when there is no stored user. Locale.ROOT keeps ASCII digits whatever the device
        // locale, and the colons of the time pattern stay in the name.
        final String fileName = email + "_" + userId + "_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ROOT).format(Calendar.getInstance().getTime()) + "_A.zip";
        Logger.debug("Log file name: " + fileName);

        String url = StaticConstants.getServer(context) + "/api/tool/applogs";

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(context, Request.Method.POST, url,
                response -> {
                    // response.data holds the raw body bytes. Here they are decoded with the
                    // platform default charset, only for logging.
                    Logger.debug("SEND LOGS RESPONSE: " + new String(response.data));
                    if (callback != null) {
                        callback.onSuccessResponse();
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "uploadLogs ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "uploadLogs Connection error");
                    }
                    if (callback != null) {
                        callback.onErrorResponse(error);
                    }
                }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("file", new DataPart(fileName, Utils.getLogFileBytes(), "application/octet-stream"));
                return params;
            }
        };

        queue.add(multipartRequest);
    }

    /**
     * Posts the address to the resendemail endpoint. A non-JSON reply is reported as success with
     * an empty JSONObject.
     */
    public void resendEmail(String email, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user/resendemail";

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        Logger.debug(TAG, "resendMail URL: " + url);

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "resendMail RESPONSE: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "resendMail ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "resendMail Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }


    /**
     * Fetches the signed-in user's consents with version=2 and passes the JSON on unchanged. With
     * no stored user the path becomes /api/user//consents.
     */
    public void getConsents(final JsonServerCallback callback) {
        String uid = "";
        try {
            uid = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + uid + "/consents?version=" + 2;
        Logger.error(TAG, "getConsents URL: " + url);

        SimpleJsonObjectRequest postJsonRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.error(TAG, "getConsents response: " + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getConsents ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getConsents Connection error");
                    }

                    callback.onErrorResponse(error);
                });
        queue.add(postJsonRequest);
    }

    /**
     * Deletes a named picture of the organisation by posting file with _method=DELETE. The reply
     * becomes a JSONObject, or an empty one when it is not JSON.
     */
    public void deleteOrganisationPicture(String fileName, int oid, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/organisation/" + oid + "?_method=DELETE";

        Map<String, String> params = new HashMap<>();
        params.put("file", fileName);
        Logger.debug("deleteOrganisationPicture url: " + url);
        Logger.debug("deleteOrganisationPicture params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("deleteOrganisationPicture response: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "deleteOrganisationPicture ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "deleteOrganisationPicture Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }


    /**
     * Messages every user of an organisation: to is the literal ORGANISATION_USERS, and the link
     * carries %%TOUID%% and %%MID%% tokens that this code sends unfilled. Unlike sendMessage, uid
     * and oid come from the caller, and the callback gets the raw body string.
     */
    public void sendGroupMessage(String uid, String oid, String message, final StringServerCallback callback) {
        String server = StaticConstants.getServer(context);
        String url = server + "/api/message";

        Map<String, String> params = new HashMap<>();
        params.put("from", uid);
        params.put("link", server + "/message.php?recuid=%%TOUID%%&seluid=" + uid + "&oid=" + oid + "&selmid=%%MID%%");
        params.put("notify", "email");
        params.put("oid", oid);
        params.put("subject", "You have received a new email from %%SCREENNAME%%");
        params.put("text", message);
        params.put("to", "ORGANISATION_USERS");
        params.put("type", "A");
        params.put("what", "MsgNotif");

        Logger.debug("sendGroupMessage: url " + url);
        Logger.debug("sendGroupMessage PARAMS: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("sendGroupMessage RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "sendGroupMessage ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "sendGroupMessage Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }

    /**
     * Adds a user to the organisation's auth list with _method=PUT. The user id is read from the
     * idu field of the given JSON. If that field is missing, uid is simply absent from the form,
     * and the request is still sent.
     */
    public void authoriseUser(String orgId, JSONObject user, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/admin/" + orgId + "?_method=PUT&app=A";

        Map<String, String> params = new HashMap<>();
        params.put("groupauthlist", orgId);
        try {
            params.put("uid", user.getString("idu"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debug("authoriseUser: url " + url);
        Logger.debug("authoriseUser PARAMS: " + params.toString());


        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "authoriseUser ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "authoriseUser Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }


    /**
     * Updates organisation fields with params built by the caller, using _method=PUT. The reply
     * becomes a JSONObject, or an empty one if parsing fails.
     */
    public void updateOrganisationData(String orgId, final Map<String, String> params, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/organisation/" + orgId + "?_method=PUT&app=A";
        Logger.debug("updateOrganisationData url " + url);
        Logger.debug("updateOrganisationData PARAMS: " + params.toString());


        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "updateOrganisationData ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "updateOrganisationData Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }

    /**
     * Fetch group unique id
     */
    public void getGroupUniqueId(int idorg, final JsonServerCallback callback) {
        // Same key lookup as getGroupDescription, but reading uIdentifier instead of gDesc.
        String url = StaticConstants.getServer(context) + "/api/organisation/" + idorg + "?key=uIdentifier" + "&app=A";
        Logger.debug("getGroupUniqueId url " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getGroupUniqueId RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getGroupUniqueId ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getGroupUniqueId Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(jsonObjectRequest);
    }

    public void getListOfAuthMembers(int orgId, final JsonServerCallback callback) {
        // The organisation id appears twice, in the path and as groupauthlist. Callers pass a
        // single int for both.
        String url = StaticConstants.getServer(context) + "/api/admin/" + orgId + "/?groupauthlist=" + orgId + "&app=A";
        Logger.error(TAG, "getListOfAuthMembers URL: " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getListOfAuthMembers RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getListOfAuthMembers ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getListOfAuthMembers Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(jsonObjectRequest);
    }

    /**
     * Pre-approves a list of email addresses for an organisation: orgId goes into the path and oid
     * into the form. The reply is parsed like the other POST helpers, with an empty object on bad
     * JSON.
     */
    public void preApproveEmail(String orgId, String oid, final String emails, final JsonServerCallback callback) {

        // Newlines, commas and semicolons all become spaces, so "a,b;c" plus a newline and "d"
        // turns into "a b c d". Adjacent separators such as ", " leave two spaces.
        String modifiedEmails = emails.replace('\n', ' ');
        modifiedEmails = modifiedEmails.replace(',', ' ');
        modifiedEmails = modifiedEmails.replace(';', ' ');

        String url = StaticConstants.getServer(context) + "/api/admin/" + orgId + "/emailgroupprov/" + "app=A";

        final Map<String, String> params = new HashMap<>();
        params.put("emails", modifiedEmails);
        params.put("oid", oid);

        Logger.debug("preApproveEmail url " + url);
        Logger.debug("preApproveEmail PARAMS: " + params.toString());

        PostJsonRequest jsonObjectRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "preApproveEmail RESPONSE: " + response);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        // Log lines here reuse the getListOfAuthMembers label, which matters when
                        // searching logs.
                        Logger.error(TAG, "getListOfAuthMembers ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getListOfAuthMembers Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(jsonObjectRequest);
    }

    /**
     * GET on a full URL built by the caller; the JSON reply is passed on unchanged.
     */
    public void loadCoords(String request, final JsonServerCallback callback) {
        Logger.debug("loadCoords url " + request);
        SimpleJsonObjectRequest coordsRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                request,
                null,
                response -> {
                    Logger.debug("loadCoords response " + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "loadCoords ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "loadCoords Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(coordsRequest);
    }

    /**
     * Uploads a bitmap as the organisation image. It is named orgId_timestamp.jpg and posted as
     * multipart to the organisation URL with _method=PUT, with form fields file (set to
     * requestType) and app=A. The error handler only chooses a message for the log; the callback
     * always receives the original VolleyError.
     */
    public void uploadOrganisationImage(final String orgId, String requestType, final Bitmap bitmap, final StringServerCallback callback) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100 is compressed synchronously before queuing, so the whole encode runs
        // on the calling thread.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        final byte[] imageBytes = byteArrayOutputStream.toByteArray();

        final String fileName = orgId + "_" +
                new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ROOT).format(Calendar.getInstance().getTime()) + ".jpg";

        Map<String, String> params = new HashMap();
        params.put("file", requestType);
        params.put("app", "A");

        String url = StaticConstants.getServer(context) + "/api/organisation/" + orgId + "?_method=PUT&app=A";

        Logger.debug(TAG, "uploadOrganisationImage url: " + url);
        Logger.debug(TAG, "uploadOrganisationImage params: " + params.toString());
        Logger.debug(TAG, "uploadOrganisationImage file name: " + fileName);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(context, Request.Method.POST, url, null, params,
                response -> {
                    String resultResponse = new String(response.data);
                    Logger.debug(TAG, "Upload photo response: " + resultResponse);
                    callback.onSuccessResponse(resultResponse);
                },
                error -> {
                    // Without a network response, the error's exact class picks the text.
                    // getClass().equals does not match subclasses, so anything other than exactly
                    // TimeoutError or NoConnectionError keeps Unknown error.
                    String errorMessage = "Unknown error";
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            errorMessage = "Request timeout";
                        } else if (error.getClass().equals(NoConnectionError.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        // With a response, the body must be JSON with both status and message,
                        // otherwise the JSONException leaves Unknown error. Only 404, 401, 400 and
                        // 500 change the text: for example, a 401 with message X logs "X Please
                        // login again".
                        String result = new String(error.networkResponse.data);
                        try {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");

                            Logger.error(TAG, "Error Status: " + status);
                            Logger.error(TAG, "Error Message: " + message);

                            if (error.networkResponse.statusCode == 404) {
                                errorMessage = "Resource not found";
                            } else if (error.networkResponse.statusCode == 401) {
                                errorMessage = message + " Please login again";
                            } else if (error.networkResponse.statusCode == 400) {
                                errorMessage = message + " Check your inputs";
                            } else if (error.networkResponse.statusCode == 500) {
                                errorMessage = message + " Something is getting wrong";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.error(TAG, "Error: " + errorMessage);
                    error.printStackTrace();
                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("file", new DataPart(fileName, imageBytes, "image/jpeg"));
                return params;
            }
        };
        queue.add(multipartRequest);
    }

    /**
     * Deletes a named picture of the signed-in user via _method=DELETE. With no stored user the
     * path holds an empty id.
     */
    public void deleteUserPicture(String fileName, final JsonServerCallback callback) {
        String uid = "";
        try {
            uid = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        String url = StaticConstants.getServer(context) + "/api/user/" + uid + "?_method=DELETE";

        Map<String, String> params = new HashMap<>();
        params.put("file", fileName);
        Logger.debug("deleteUserPicture url: " + url);
        Logger.debug("deleteUserPicture params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("deleteUserPicture response: " + response);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(jsonObject);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "deleteUserPicture ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "deleteUserPicture Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(postJsonRequest);
    }

    /**
     * Mirrors uploadOrganisationImage for a user. The file is named after userId, and the URL has
     * neither a _method override nor a query, so it is a plain multipart POST to /api/user/ plus
     * the id. app=A travels in the form instead.
     */
    public void uploadUserImage(final String userId, String requestType, final Bitmap bitmap, final StringServerCallback callback) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        final byte[] imageBytes = byteArrayOutputStream.toByteArray();

        final String fileName = userId + "_" +
                new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ROOT).format(Calendar.getInstance().getTime()) + ".jpg";

        Map<String, String> params = new HashMap();
        params.put("file", requestType);
        params.put("app", "A");

        String url = StaticConstants.getServer(context) + "/api/user/" + userId;

        Logger.debug(TAG, "uploadUserImage url: " + url);
        Logger.debug(TAG, "uploadUserImage params: " + params.toString());
        Logger.debug(TAG, "uploadUserImage file name: " + fileName);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(context, Request.Method.POST, url, null, params,
                response -> {
                    String resultResponse = new String(response.data);
                    Logger.debug(TAG, "Upload photo response: " + resultResponse);
                    callback.onSuccessResponse(resultResponse);
                },
                error -> {
                    String errorMessage = "Unknown error";
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            errorMessage = "Request timeout";
                        } else if (error.getClass().equals(NoConnectionError.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        String result = new String(error.networkResponse.data);
                        try {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");

                            Logger.error(TAG, "Error Status: " + status);
                            Logger.error(TAG, "Error Message: " + message);

                            if (error.networkResponse.statusCode == 404) {
                                errorMessage = "Resource not found";
                            } else if (error.networkResponse.statusCode == 401) {
                                errorMessage = message + " Please login again";
                            } else if (error.networkResponse.statusCode == 400) {
                                errorMessage = message + " Check your inputs";
                            } else if (error.networkResponse.statusCode == 500) {
                                errorMessage = message + " Something is getting wrong";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.error(TAG, "Error: " + errorMessage);
                    error.printStackTrace();
                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("file", new DataPart(fileName, imageBytes, "image/jpeg"));
                return params;
            }
        };
        queue.add(multipartRequest);
    }

    /**
     * Fetches account entries for a user and currency, with paging working as in getTickets. For
     * example, usePaging true and offset 20 adds &offset=20 before &app=A.
     */
    public void getAccountEntry(final String uid, final String currency, boolean usePaging, int offset, final AccountEntryListServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/accountentry/" + "?uid=" + uid + "&currency=" + currency +
                (usePaging ? "&offset=" + offset : "") + "&app=A";
        Logger.debug(TAG, "getAccountEntry url: " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getAccountEntry response: " + response.toString());
                    String rc = response.optString("rc", "");
                    // A missing rc reads as "", which fails this check. Only an explicit ok is
                    // parsed into Accountentry items; anything else becomes a FaxiAPIError.
                    if (rc.equals("ok")) {
                        callback.onSuccessResponse(ResponseParser.parseAcountEntry(response));
                    } else {
                        try {
                            // getString throws when errc or error is absent. The catch then builds
                            // the same FaxiAPIError from optInt and optString defaults, without
                            // this log line.
                            Logger.error("DIGITAL WALLET: An error occurred. Response code wasn't ok.\nResponse Code: " + rc +
                                    "\nError Code: " + response.getString("errc") +
                                    "\nError: " + response.getString("error"));
                            FaxiAPIError err = new FaxiAPIError();
                            err.setErrc(response.optInt("errc", 9002));
                            err.setKind(response.optString("kind", "error"));
                            err.setRc(response.optString("rc", "error"));
                            err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                            callback.onErrorResponse(err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FaxiAPIError err = new FaxiAPIError();
                            err.setErrc(response.optInt("errc", 9002));
                            err.setKind(response.optString("kind", "error"));
                            err.setRc(response.optString("rc", "error"));
                            err.setError(response.optString("error", Utils.getStringResourceByErrorNumber(context, err.getErrc())));
                            callback.onErrorResponse(err);
                        }
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getAccountEntry ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getAccountEntry Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(jsonObjectRequest);
    }


    /**
     * GET on a URL built by the caller, deserialized as OrganisationResponse. Unlike
     * getOrganisationById, an empty organisation list still counts as success here.
     */
    public void getOrganisations(String url, final EntityServerCallback callback) {
        Logger.debug(TAG, "getOrganisationsByDomain URL: " + url);
        EntityJsonRequest<OrganisationResponse> entityJsonRequest = new EntityJsonRequest<OrganisationResponse>(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getOrganisationsByDomain RESPONSE: " + String.valueOf(response));
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getOrganisationsByDomain ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                    } else {
                        Logger.error(TAG, "getOrganisationsByDomain Connection error");
                    }
                    callback.onErrorResponse(error);
                }) {
            @Override
            protected Type getTypeToken() {
                return new TypeToken<OrganisationResponse>() {
                }.getType();
            }
        };

        queue.add(entityJsonRequest);
    }

    public void resetPassword(String newPassword, String currentPassword, final JsonServerCallback callback) {
        // Both passwords go into the query of a GET. Uri.encode escapes characters such as &,
        // spaces or = so they cannot split the query into extra parameters.
        String url = StaticConstants.getServer(context) + "/api/user/?newpwd=" + Uri.encode(newPassword) + "&password=" + Uri.encode(currentPassword) + "&app=A";
        // the query carries both passwords, so only the endpoint is logged
        Logger.debug(TAG, "resetPassword URL: " + StaticConstants.getServer(context) + "/api/user/");

        SimpleJsonObjectRequest simpleJsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "resetPassword RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "resetPassword ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "resetPassword Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(simpleJsonObjectRequest);
    }

    /**
     * Requests a password reset for email, with a return link and a service name. These values are
     * placed into the query as given, and the reply JSON is handed back as its string form.
     */
    public void requestPasswordReset(String email, String link, String service, final StringServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/user/?resetpwd=1&email=" + email + "&link=" + link + "&app=A&service=" + service;
        Logger.debug(TAG, "requestPasswordReset URL: " + url);

        SimpleJsonObjectRequest simpleJsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "requestPasswordReset RESPONSE: " + response);
                    callback.onSuccessResponse(response.toString());
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "requestPasswordReset ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "requestPasswordReset Connection error");
                    }
                    callback.onErrorResponse(error);
                });
        queue.add(simpleJsonObjectRequest);
    }

    /**
     * Each interface below pairs one success type with a VolleyError failure. The interface a
     * method takes decides the shape of data its caller receives.
     */
    public interface FilterListCallback {
        void onSuccessResponse(ArrayList<Integer> response);

        void onErrorResponse(VolleyError error);
    }

    public interface OrganisationRouteDataCallback {
        void onSuccessResponse(OrganisationRouteData response);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Success carries no data; uploadLogs calls it only after the multipart POST returns without
     * error.
     */
    public interface UploadLogsCallback {
        void onSuccessResponse();

        void onErrorResponse(VolleyError error);
    }

    public interface AccountEntryListServerCallback {
        void onSuccessResponse(List<Accountentry> response);

        void onErrorResponse(VolleyError error);
    }

    public interface SuggestionListServerCallback {
        void onSuccessResponse(List<BrowseCommunityItem> users);

        void onErrorResponse(VolleyError error);
    }

    public interface TicketListServerCallback {
        void onSuccessResponse(List<Ticket> users);

        void onErrorResponse(VolleyError error);
    }

    public interface StatisticsItemListServerCallback {
        void onSuccessResponse(List<StatisticsItem> users);

        void onErrorResponse(VolleyError error);
    }

    /**
     * loadConversations calls back with the same holder it has just saved through UserHelper.
     */
    public interface ConversationsListServerCallback {
        void onSuccessResponse(ConversationsHolder conversationList);

        void onErrorResponse(VolleyError error);
    }

    public interface MessagesListServerCallback {
        void onSuccessResponse(List<Message> messagesList);

        void onErrorResponse(VolleyError error);
    }

    /**
     * logIn in refresh mode calls onSuccessResponse with null. Implementations used for session
     * renewal must therefore not dereference the entity.
     */
    public interface EntityServerCallback {
        void onSuccessResponse(Entity entity);

        void onErrorResponse(VolleyError error);
    }

    public interface RecipientCallback {
        void onSuccessResponse(List<Recipient> recipients);

        void onErrorResponse(VolleyError error);
    }

    public interface OrganisationCustomFieldsCallback {
        void onSuccessResponse(ArrayList<OrganisationField> customFields);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Used by the journey-start methods. Success carries the ActiveJourneyClass built by
     * ResponseParser from the reply.
     */
    public interface TraxCallback {
        void onSuccessResponse(ActiveJourneyClass activeJouney);

        void onErrorResponse(VolleyError error);
    }

    public interface StringServerCallback {
        void onSuccessResponse(String string);

        void onErrorResponse(VolleyError error);
    }

    /**
     * onSuccessResponse can receive null (getTravelTimes with an empty list), and onErrorResponse
     * can receive null (joinUserGroup and joinUserGroupNoPassword on unreadable replies).
     */
    public interface JsonServerCallback {
        void onSuccessResponse(JSONObject jsonObject);

        void onErrorResponse(VolleyError error);
    }

    /**
     * getListOfPlatforms fills this only after the parsed list has been passed to
     * UserHelper.savePlatforms.
     */
    public interface PlatformsCallback {
        void onSuccessResponse(List<Platform> platforms);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Queries the carpark count endpoint for the chosen ticket's code, returning the JSON
     * unchanged. The organisation comes from the carpark id.
     */
    public void checkIfTicketAvailable(TicketToBuy ticketSelected, int carparkId, final JsonServerCallback callback) {
        int orgId = -1;
        try {
            // When no organisation is found for the carpark, orgId keeps -1, and the request is
            // still sent with -1 in the path.
            orgId = UserHelper.getOrganisationForCarpark(carparkId).getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
            Logger.error("NullPointerException: " + exp.toString());
        }
        String url = StaticConstants.getServer(context) + "/api/organisation/" + orgId + "/carpark/" + carparkId + "/count?code=" + ticketSelected.getCode() + "&app=A";
        Logger.debug(TAG, "checkIfTicketAvailable URL: " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "checkIfTicketAvailable response: " + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "checkIfTicketAvailable ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "checkIfTicketAvailable Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(jsonObjectRequest);
    }

    /**
     * Posts purchase parameters built by the caller to the account entry endpoint. Unlike most
     * POST helpers here, a reply that is not JSON goes to onErrorResponse, wrapped in a
     * VolleyError, rather than becoming an empty object.
     */
    public void buyTicket(final Map<String, String> params, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/accountentry";
        Logger.debug("buyTicket URL: " + url);
        Logger.debug("buyTicket params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("buyTicket RESPONSE: " + response);

                    try {
                        callback.onSuccessResponse(new JSONObject(response));
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                        callback.onErrorResponse(new VolleyError(exp));
                        Logger.error("Error: " + exp.toString());
                    }
                },

                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "buyTicket ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "buyTicket Connection error");
                    }
                    callback.onErrorResponse(error);

                });
        queue.add(postJsonRequest);
    }

    /**
     * Starts a driver journey in the HW or WH direction. On any error, the method calls itself
     * with counter + 1. Starting from 0, failures at counters 0 to 3 each resend, and the failure
     * at 4 is reported, so there are at most five attempts. Each attempt re-reads the user and
     * organisation.
     */
    public void getTraxForDriver(final boolean isHomeToWork, boolean isManualTagging, final String pntrace, final TraxCallback callback, int counter) {
        String userId = "";
        String url = StaticConstants.getServer(context) + "/api/trax";
        Logger.debug("getTraxForDriver URL: " + url);

        String oid = "";
        try {
            String currentUserId = UserHelper.getUser().getId();
            oid = String.valueOf(UserHelper.getSelectedOrganisation().getId());
            userId = currentUserId;
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", userId);
        params.put("oid", oid);
        // The pntrace sent is generated fresh on every attempt. The pntrace argument is never
        // sent; it is only handed to the parser as the journey tag.
        params.put("pntrace", Utils.generatePNtrace(context, "driver-STARTING"));

        if (isHomeToWork) {
            params.put("direction", "HW");
        } else {
            params.put("direction", "WH");
        }

        // auto_accept is y when isManualTagging is true and n otherwise, exactly as written.
        params.put("auto_accept", isManualTagging ? "y" : "n");

        Logger.debug("getTraxForDriver params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("getTraxForDriver RESPONSE: " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // The tag comes from the caller's argument, not from the reply, so a retry
                        // keeps the same tag.
                        String tag = pntrace;

                        callback.onSuccessResponse(ResponseParser.parseActiveJourneyForDriver(context, jsonObject, isHomeToWork, isManualTagging, tag));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onErrorResponse(new VolleyError(e));
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getTraxForDriver ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getTraxForDriver Connection error: " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    // A retry is queued at once, with no delay, behind anything already waiting
                    // for the single network dispatcher.
                    if (counter < 4) {
                        getTraxForDriver(isHomeToWork, isManualTagging, pntrace, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Joins a driver's journey as a passenger, using the proximity object's journey tag, driver id
     * and organisation id. Retries follow getTraxForDriver. Each retry rebuilds params, including
     * a new pntrace that records whether the connection was QR or BLE.
     */
    public void createJourneyForPassenger(ProximityObject poc, final String contribution, final boolean isQr, final TraxCallback callback, int counter) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }
        final String jTag = poc.getjTag();
        final String idu = String.valueOf(poc.getId());
        final int oid = poc.getOid();

        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey";
        Logger.debug("createJourneyForPassenger URL: " + url);
        String connectionType;
        if (isQr) {
            connectionType = "QR";
        } else {
            connectionType = "BLE";
        }

        Map<String, String> params = new HashMap<>();
        params.put("driver_id", String.valueOf(idu));
        params.put("oid", String.valueOf(oid));
        params.put("contribution", contribution);
        params.put("pntrace", Utils.generatePNtrace(context, "passenger-STARTING, conType:" + connectionType));
        params.put("connection_type", connectionType);

        params.put("tag", jTag);

        Logger.debug("createJourney params: " + params.toString());

        // Direction comes from the tag's suffix. Only a tag ending in WH gives false; a tag ending
        // in HW, or any other ending, is treated as home-to-work.
        final boolean isHomeToWork = !jTag.endsWith("WH");

        String vodacomSecret = poc.getEncryption();

        // This branch only logs; the encryption value is not added to the request in any case.
        if (vodacomSecret != null && !vodacomSecret.equals("") && ConfigurationUtils.isVodacomEnabled()) {
            Logger.debug(NetworkController.TAG, "Vodacom secret present on passenger side");
        }

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("createJourneyForPassenger RESPONSE: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // Along with the reply, the parser receives the tag, contribution,
                        // organisation and driver id captured before sending.
                        callback.onSuccessResponse(ResponseParser.parseActiveJourneyForPassenger(context, jsonObject, isHomeToWork, false, jTag, contribution, oid, idu));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onErrorResponse(new VolleyError(e));
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "createJourneyForPassenger ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "createJourneyForPassenger Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        createJourneyForPassenger(poc, contribution, isQr, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Starts a walking journey (transport_mode W) in the chosen direction, with retries as in
     * getTraxForDriver. Without a user or organisation, userId becomes empty and oid -1, and the
     * request is still sent. A reply that is not JSON produces only a log line, and neither
     * callback method runs.
     */
    public void createJourneyForWalker(final boolean isHomeToWork, final TraxCallback callback, int counter) {
        String userId = "";
        int oid = -1;
        try {
            userId = UserHelper.getUser().getId();
            oid = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException exp) {
            oid = -1;
            exp.printStackTrace();
            userId = "";
        }
        // oid is reassigned in the catch, so it is not effectively final. This copy is what the
        // response lambda captures.
        final int finalOid = oid;

        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey";
        Logger.debug("createJourneyForWalker URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(oid));
        params.put("transport_mode", "W");
        params.put("pntrace", Utils.generatePNtrace(context, "walker-STARTING"));

        if (isHomeToWork) {
            params.put("direction", "HW");
        } else {
            params.put("direction", "WH");
        }

        Logger.debug("createJourneyForWalker params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("createJourneyForWalker RESPONSE: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        callback.onSuccessResponse(ResponseParser.parseActiveJourneyForWalker(context, jsonObject, isHomeToWork, finalOid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "createJourneyForWalker ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "createJourneyForWalker Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        createJourneyForWalker(isHomeToWork, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Same as createJourneyForWalker except for transport_mode B, the cyclist trace text and the
     * cyclist parser. The same -1 fallback and retry count apply.
     */
    public void createJourneyForCyclist(final boolean isHomeToWork, final TraxCallback callback, int counter) {
        String userId = "";
        int oid = -1;
        try {
            userId = UserHelper.getUser().getId();
            oid = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException exp) {
            oid = -1;
            exp.printStackTrace();
            userId = "";
        }
        // Final copy for the lambda, needed because oid is reassigned in the catch above.
        final int finalOid = oid;

        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey";
        Logger.debug("createJourneyForCyclist URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(oid));
        params.put("transport_mode", "B");
        params.put("pntrace", Utils.generatePNtrace(context, "cyclist-STARTING"));

        if (isHomeToWork) {
            params.put("direction", "HW");
        } else {
            params.put("direction", "WH");
        }

        Logger.debug("createJourneyForCyclist params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("createJourneyForCyclist RESPONSE: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        callback.onSuccessResponse(ResponseParser.parseActiveJourneyForCyclist(context, jsonObject, isHomeToWork, finalOid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "createJourneyForCyclist ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "createJourneyForCyclist Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        createJourneyForCyclist(isHomeToWork, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Stops journey jId with tracking=1 and a fresh pntrace, with retries as in getTraxForDriver.
     * A reply that is not JSON is only logged, and the callback is not called.
     */
    public void stopJourney(int jId, String trace, final JsonServerCallback callback, int counter) {
        String url = StaticConstants.getServer(context) + "/api/journey/" + jId + "/stop" + "&_method=PUT";
        Logger.debug("stopJourney URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("tracking", "1");
        params.put("pntrace", Utils.generatePNtrace(context, trace));

        Logger.debug("stopJourney params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("stopJourney RESPONSE: " + response);

                    try {
                        callback.onSuccessResponse(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "stopJourney ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "stopJourney Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        stopJourney(jId, trace, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    public void abortJourney(int jId, String trace, final JsonServerCallback callback, int counter) {
        User user = UserHelper.getUser();
        String userId = user != null ? user.getId() : "";
        // User-scoped stop path with only a pntrace in the form. With no stored user the path
        // holds an empty id. Retries and non-JSON handling match stopJourney.
        String url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey/" + jId + "/stop" + "?_method=PUT";
        Logger.debug("abortJourney URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("pntrace", Utils.generatePNtrace(context, trace));

        Logger.debug("abortJourney params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("abortJourney RESPONSE: " + response);

                    try {
                        callback.onSuccessResponse(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "abortJourney ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "abortJourney Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        abortJourney(jId, trace, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    public void stopTransaction(int jId, String trace, final JsonServerCallback callback, int counter) {
        // Same shape as stopJourney, but for the transaction endpoint and without the tracking
        // flag.
        String url = StaticConstants.getServer(context) + "/api/transaction/" + jId + "/stop" + "&_method=PUT";
        Logger.debug("stopTransaction URL: " + url);

        Map<String, String> params = new HashMap<>();
        params.put("pntrace", Utils.generatePNtrace(context, trace));

        Logger.debug("stopTransaction params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("stopTransaction RESPONSE: " + response);

                    try {
                        callback.onSuccessResponse(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Error: " + e.toString());
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "stopTransaction ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "stopTransaction Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        stopTransaction(jId, trace, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Approves or declines passenger pId on journey jId. isAccept picks both the approve or
     * decline path and the trace text, and each retry generates a fresh trace with the passenger
     * id. Retries follow getTraxForDriver, and a non-JSON reply counts as success with an empty
     * object.
     */
    public void acceptOrDeclinePassenger(final String jId, final String pId, boolean isAccept, final JsonServerCallback callback, int counter) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        String url;
        Map<String, String> params = new HashMap<>();
        params.put("passenger_id", pId);

        if (isAccept) {
            url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey/" + jId + "/approve" + "?_method=PUT";
            params.put("pntrace", Utils.generatePNtrace(context, "driver-APPROVING_PASSENGER: " + pId));
        } else {
            url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey/" + jId + "/decline" + "?_method=PUT";
            params.put("pntrace", Utils.generatePNtrace(context, "driver-DECLINING_PASSENGER: " + pId));
        }
        Logger.debug("acceptOrDeclinePassenger URL: " + url);

        Logger.debug("acceptOrDeclinePassenger params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("acceptOrDeclinePassenger RESPONSE: " + response);
                    JSONObject resObj = new JSONObject();
                    try {
                        resObj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(resObj);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "acceptOrDeclinePassenger ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "acceptOrDeclinePassenger Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        acceptOrDeclinePassenger(jId, pId, isAccept, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }


    /**
     * Fetches the platform list and stores it through UserHelper.savePlatforms before calling
     * back. The list is saved even when callback is null, so the call can be used just to refresh
     * the stored platforms.
     */
    public void getListOfPlatforms(final PlatformsCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/platform/list?state=";


        // A true Constants.SHOW_ALL_PLATFORMS requests state=dev; otherwise state=prod is sent.
        if (Constants.SHOW_ALL_PLATFORMS) {
            url = url + "dev";
        } else {
            url = url + "prod";
        }

        Logger.debug(TAG, "getListOfPlatforms URL: " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getListOfPlatforms response arrived.");
                    List<Platform> platforms = ResponseParser.parseAvailablePlatforms(response);

                    UserHelper.savePlatforms(platforms);

                    if (callback != null) {
                        callback.onSuccessResponse(platforms);
                    }
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getListOfPlatforms ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getListOfPlatforms Connection error: " + error.getMessage());
                    }

                    if (callback != null) {
                        callback.onErrorResponse(error);
                    }
                });

        queue.add(jsonObjectRequest);
    }


    /**
     * Removes passenger pId from journey jId via _method=PUT. Retries follow getTraxForDriver, and
     * a non-JSON reply counts as success with an empty object.
     */
    public void removePassengerFromJourney(final String pId, String jId, final JsonServerCallback callback, int counter) {
        String userId = "";
        try {
            userId = UserHelper.getUser().getId();
        } catch (NullPointerException exp) {
            exp.printStackTrace();
        }

        String url;
        Map<String, String> params = new HashMap<>();
        params.put("passenger_id", pId);

        url = StaticConstants.getServer(context) + "/api/user/" + userId + "/" + "journey/" + jId + "/remove" + "?_method=PUT";

        Logger.debug("removePassengerFromJourney URL: " + url);

        Logger.debug("removePassengerFromJourney params: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug("removePassengerFromJourney RESPONSE: " + response);
                    JSONObject resObj = new JSONObject();
                    try {
                        resObj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(resObj);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "removePassengerFromJourney ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "removePassengerFromJourney Connection error : " + error.getMessage());
                    }
                    int nextCounter = counter + 1;
                    if (counter < 4) {
                        removePassengerFromJourney(pId, jId, callback, nextCounter);
                    } else {
                        callback.onErrorResponse(error);
                    }
                });
        queue.add(postJsonRequest);
    }

    /**
     * Posts credential fields built by the caller to the credentials endpoint and returns the raw
     * body as a string. params must be non-null, because it is logged first.
     */
    public void sendVodacomDetailsToServer(Map<String, String> params, final StringServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/vodacom/credentials";

        Logger.debug(TAG, "sendVodacomDetailsToServer URL: " + url);
        Logger.debug(TAG, "sendVodacomDetailsToServer PARAMS: " + params.toString());

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "sendVodacomDetailsToServer RESPONSE: " + response);
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "sendVodacomDetailsToServer ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "sendVodacomDetailsToServer Connection error");
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }


    /**
     * Posts fields built by the caller to the authenticate endpoint. Unlike the other helpers it
     * writes no URL log, and a non-JSON reply gives an empty object.
     */
    public void authoriseVodacom(Map<String, String> params, final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/vodacom/authenticate";

        PostJsonRequest postJsonRequest = new PostJsonRequest(context,
                params,
                url,
                response -> {
                    Logger.debug(TAG, "authoriseVodacom RESPONSE: " + response);
                    JSONObject resObj = new JSONObject();
                    try {
                        resObj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccessResponse(resObj);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "authoriseVodacom ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "authoriseVodacom Connection error : " + error.getMessage());
                    }
                    callback.onErrorResponse(error);
                });

        queue.add(postJsonRequest);
    }

    /**
     * Reads the same credentials endpoint that the POST above writes to, passing the JSON on
     * unchanged.
     */
    public void getVodacomData(final JsonServerCallback callback) {
        String url = StaticConstants.getServer(context) + "/api/vodacom/credentials";
        Logger.debug(TAG, "getVodacomData URL: " + url);

        SimpleJsonObjectRequest jsonObjectRequest = new SimpleJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                response -> {
                    Logger.debug(TAG, "getVodacomData response arrived." + response.toString());
                    callback.onSuccessResponse(response);
                },
                error -> {
                    if (error instanceof FaxiAPIError) {
                        FaxiAPIError faxiError = (FaxiAPIError) error;
                        Logger.error(TAG, "getVodacomData ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getError());
                    } else {
                        Logger.error(TAG, "getVodacomData Connection error: " + error.getMessage());
                    }

                    callback.onErrorResponse(error);
                });

        queue.add(jsonObjectRequest);
    }

}
