package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dralevia.faxi.net.NetworkController;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * API request whose JSON reply Gson turns into a T. Subclasses tell the type through
 * getTypeToken().
 */
public abstract class EntityJsonRequest<T> extends Request<T> {

    private final Context context;
    private final JSONObject body;
    private final Response.Listener<T> listener;
    private volatile boolean sessionExpired;
    private boolean sessionRenewed;

    public EntityJsonRequest(Context context, int method, String url, JSONObject body,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.context = context;
        this.body = body;
        this.listener = listener;
    }

    protected abstract Type getTypeToken();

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
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T parsed = new Gson().fromJson(RequestSupport.bodyAsString(response), getTypeToken());
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        sessionExpired = RequestSupport.isSessionExpired(getUrl(), volleyError);
        return RequestSupport.toFaxiAPIError(context, volleyError);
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
}
