package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * API POST whose params go form-urlencoded in the body. The listener gets the raw reply text.
 * PUT and DELETE are sent this way too, with _method in the URL.
 */
public class PostJsonRequest extends ApiRequest<String> {

    public PostJsonRequest(Context context, Map<String, String> params, String url,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(context, params, null, url, listener, errorListener);
    }

    /**
     * headers are sent in addition to the common ones, replacing any of the same name.
     */
    public PostJsonRequest(Context context, Map<String, String> params, Map<String, String> headers, String url,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, Method.POST, url, headers, params, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(ApiRequest.bodyAsString(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
