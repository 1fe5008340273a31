package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * What all API requests share: the headers they send, how an error body becomes a FaxiAPIError,
 * and the renewal of an expired session before the request is sent again.
 */
abstract class ApiRequest<T> extends Request<T> {
    private static final String TAG = "ApiRequest";

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final String SESSION_PATH = "/api/session";

    protected final Context context;
    private final Response.Listener<T> listener;
    private final Map<String, String> extraHeaders;
    private final Map<String, String> params;
    private volatile boolean sessionExpired;
    private boolean sessionRenewed;

    ApiRequest(Context context, int method, String url, Response.Listener<T> listener,
               Response.ErrorListener errorListener) {
        this(context, method, url, null, null, listener, errorListener);
    }

    /**
     * extraHeaders (may be null) are sent in addition to the common ones, replacing any of the
     * same name; params are the form parameters.
     */
    ApiRequest(Context context, int method, String url, Map<String, String> extraHeaders, Map<String, String> params,
               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.context = context;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> all = headers(context);
        if (extraHeaders != null) {
            all.putAll(extraHeaders);
        }
        return all;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        sessionExpired = isSessionExpired(getUrl(), volleyError);
        return toFaxiAPIError(context, volleyError);
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * An expired session is renewed once and the request sent again, instead of reporting the
     * error to the caller.
     */
    @Override
    public void deliverError(VolleyError error) {
        if (sessionExpired && !sessionRenewed && NetworkController.getInstance() != null) {
            sessionRenewed = true;
            sessionExpired = false;
            NetworkController.getInstance().handleExpiredSession(this);
        } else {
            super.deliverError(error);
        }
    }

    /**
     * Same header set as the image requests send (DMClusterRenderer, FcmService).
     */
    static Map<String, String> headers(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("sid", UserHelper.getSid());
        headers.put("appState", FaxiApp.isIsAppInForeground() ? "F" : "B");
        headers.put("appVersion", "5.1");
        headers.put("appBuildNumber", String.valueOf(116));
        headers.put("country", Utils.getUserCountry(context));
        headers.put("lang", Utils.getLanguageCode());
        return headers;
    }

    static String bodyAsString(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    /**
     * A failed response whose body is the server's error object ({"rc":"error","errc":...})
     * becomes a FaxiAPIError; any other error is returned unchanged.
     */
    static VolleyError toFaxiAPIError(Context context, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null) {
            return error;
        }
        try {
            JSONObject body = new JSONObject(bodyAsString(response));
            if (!"error".equals(body.optString("rc"))) {
                return error;
            }
            FaxiAPIError apiError = new FaxiAPIError();
            apiError.setRc(body.optString("rc", "error"));
            apiError.setKind(body.optString("kind", "error"));
            apiError.setErrc(body.optInt("errc", 9002));
            apiError.setError(body.optString("error", Utils.getStringResourceByErrorNumber(context, apiError.getErrc())));
            if (body.has("placeholder_value") && !body.isNull("placeholder_value")) {
                apiError.setPlaceholder_value(body.optString("placeholder_value"));
            }
            return apiError;
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error(TAG, "Error body is not an API error: " + e.toString());
            return error;
        }
    }

    /**
     * HTTP 401 while a session id is stored means the session has expired. The login request
     * itself is excluded, since renewing the session sends it again.
     */
    static boolean isSessionExpired(String url, VolleyError error) {
        return error.networkResponse != null
                && error.networkResponse.statusCode == HTTP_UNAUTHORIZED
                && url != null && !url.endsWith(SESSION_PATH)
                && !UserHelper.getSid().isEmpty();
    }
}
