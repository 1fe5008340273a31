/*
 * Builds a multipart/form-data body by hand. getBody writes each text parameter from getParams(),
 * then each file part from getByteData(), separates them with one boundary string, and closes with
 * the final boundary. The boundary is fixed for each request instance, so getBodyContentType and
 * getBody always agree on it. Subclasses add files by overriding getByteData. The reply goes to
 * the listener untouched, with status, headers and bytes, for the caller to read.
 */
package com.dralevia.faxi.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dralevia.faxi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * API upload sent as multipart/form-data: the params as text parts and getByteData() as file
 * parts. The listener gets the raw response.
 */
public class VolleyMultipartRequest extends ApiRequest<NetworkResponse> {
    private static final String TAG = "VolleyMultipartRequest";
    /**
     * Multipart lines end in CRLF, as the form-data format requires.
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Built once per instance from the prefix and the current millisecond count; the receiver
     * splits the body on this string, so it must not occur inside any part.
     */
    private final String boundary = "faxi" + System.currentTimeMillis();

    public VolleyMultipartRequest(Context context, int method, String url,
                                  Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        // Passes null headers and null params to ApiRequest.
        this(context, method, url, null, null, listener, errorListener);
    }

    /**
     * headers (may be null) are sent in addition to the common ones.
     */
    public VolleyMultipartRequest(Context context, int method, String url, Map<String, String> headers,
                                  Map<String, String> params, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(context, method, url, headers, params, listener, errorListener);
    }

    /**
     * File parts by form field name. None unless a subclass overrides this.
     */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // getParams() is the inherited hook; when it returns null, no text parts are written.
            Map<String, String> textParts = getParams();
            if (textParts != null) {
                for (Map.Entry<String, String> part : textParts.entrySet()) {
                    // Each part opens with --boundary on its own line, followed by its headers, a
                    // blank line and its content.
                    writeText(out, TWO_HYPHENS + boundary + LINE_END);
                    // Two line ends: one closes the header line, the other is the blank line that
                    // separates headers from the value.
                    writeText(out, "Content-Disposition: form-data; name=\"" + part.getKey() + "\"" + LINE_END + LINE_END);
                    // The value is UTF-8 text; a null value becomes the text "null" through string
                    // concatenation.
                    writeText(out, part.getValue() + LINE_END);
                }
            }
            Map<String, DataPart> fileParts = getByteData();
            if (fileParts != null) {
                for (Map.Entry<String, DataPart> part : fileParts.entrySet()) {
                    DataPart file = part.getValue();
                    writeText(out, TWO_HYPHENS + boundary + LINE_END);
                    // The filename attribute is what marks this part as a file rather than a plain
                    // field.
                    writeText(out, "Content-Disposition: form-data; name=\"" + part.getKey()
                            + "\"; filename=\"" + file.fileName + "\"" + LINE_END);
                    // Content-Type is optional for each part and is left out when mimeType is
                    // null.
                    if (file.mimeType != null) {
                        writeText(out, "Content-Type: " + file.mimeType + LINE_END);
                    }
                    writeText(out, LINE_END);
                    // The file bytes are written raw, not re-encoded, so binary content arrives
                    // exactly as given.
                    out.write(file.content);
                    writeText(out, LINE_END);
                }
            }
            // The boundary with two trailing hyphens ends the multipart body; without it the body
            // is incomplete.
            writeText(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // On failure, the bytes written so far are still returned below, without the closing
            // boundary.
            Logger.error(TAG, "Building the multipart body failed: " + e.toString());
        }
        return out.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
        // All header lines and text values are encoded as UTF-8.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // No parsing happens here: the whole NetworkResponse goes to the listener with cache
        // headers from HttpHeaderParser.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * One file part: its name, bytes and MIME type.
     */
    public static class DataPart {
        /**
         * Read directly by getBody, which the enclosing class may do even though the field is
         * private.
         */
        private final String fileName;
        private final byte[] content;
        private final String mimeType;

        /**
         * mimeType may be null, which leaves out the part's Content-Type line.
         */
        public DataPart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}
