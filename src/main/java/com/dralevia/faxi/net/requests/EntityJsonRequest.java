/*
 * Sends an API request with an optional JSON object body and turns the reply text into a T with
 * Gson, using the Type the subclass returns from getTypeToken(). When body is set,
 * getBodyContentType and getBody send it as UTF-8 JSON; when it is null, both defer to ApiRequest.
 * parseNetworkResponse hands the listeners either the parsed object with its cache headers or a
 * ParseError.
 */
package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * API request whose JSON reply Gson turns into a T. Subclasses tell the type through
 * getTypeToken().
 */
public abstract class EntityJsonRequest<T> extends ApiRequest<T> {

    /**
     * Null means this request has no JSON body of its own, and both body overrides fall through to
     * ApiRequest.
     */
    private final JSONObject body;

    public EntityJsonRequest(Context context, int method, String url, JSONObject body,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.body = body;
    }

    /**
     * Must give the full generic type, such as a TypeToken's getType() for a List of entities,
     * because a plain Class loses its type arguments to erasure.
     */
    protected abstract Type getTypeToken();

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
            // Empty reply text makes Gson return null, which still goes out as a success; text
            // that can't map to the type throws JsonParseException, caught below.
            T parsed = new Gson().fromJson(ApiRequest.bodyAsString(response), getTypeToken());
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }
}
