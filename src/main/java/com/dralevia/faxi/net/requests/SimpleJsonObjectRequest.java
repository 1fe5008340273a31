/*
 * Sends an API request with an optional JSON object body and hands the reply to the listener as an
 * org.json JSONObject. When body is set it is sent as UTF-8 JSON; when it is null, ApiRequest's
 * own body and content type are used. A reply that is not a JSON object, such as an empty body or
 * a top-level array, becomes a ParseError instead of a success.
 */
package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * API request whose reply is a JSON object.
 */
public class SimpleJsonObjectRequest extends ApiRequest<JSONObject> {

    /**
     * Null sends no JSON, and the content type and body then come from ApiRequest.
     */
    private final JSONObject body;

    public SimpleJsonObjectRequest(Context context, int method, String url, JSONObject body,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.body = body;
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
            // The JSONObject constructor throws JSONException for any text that is not a single
            // JSON object.
            JSONObject json = new JSONObject(ApiRequest.bodyAsString(response));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
