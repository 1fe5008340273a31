package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dralevia.faxi.net.NetworkController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * API request whose reply is a JSON object.
 */
public class SimpleJsonObjectRequest extends Request<JSONObject> {

    private final Context context;
    private final JSONObject body;
    private final Response.Listener<JSONObject> listener;
    private volatile boolean sessionExpired;
    private boolean sessionRenewed;

    public SimpleJsonObjectRequest(Context context, int method, String url, JSONObject body,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.context = context;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return RequestSupport.headers(context);
    }

    @Override
    public String getBodyContentType() {
        return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : super.getBody();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(RequestSupport.bodyAsString(response));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        sessionExpired = RequestSupport.isSessionExpired(getUrl(), volleyError);
        return RequestSupport.toFaxiAPIError(context, volleyError);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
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
}
