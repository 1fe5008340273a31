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

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * API POST whose params go form-urlencoded in the body. The listener gets the raw reply text.
 * PUT and DELETE are sent this way too, with _method in the URL.
 */
public class PostJsonRequest extends Request<String> {

    private final Context context;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;
    private volatile boolean sessionExpired;
    private boolean sessionRenewed;

    public PostJsonRequest(Context context, Map<String, String> params, String url,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(context, params, null, url, listener, errorListener);
    }

    /**
     * headers are sent in addition to the common ones, replacing any of the same name.
     */
    public PostJsonRequest(Context context, Map<String, String> params, Map<String, String> headers, String url,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.context = context;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> all = RequestSupport.headers(context);
        if (headers != null) {
            all.putAll(headers);
        }
        return all;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(RequestSupport.bodyAsString(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        sessionExpired = RequestSupport.isSessionExpired(getUrl(), volleyError);
        return RequestSupport.toFaxiAPIError(context, volleyError);
    }

    @Override
    protected void deliverResponse(String response) {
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
