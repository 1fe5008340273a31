// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// request parsing (query, form, JSON and multipart bodies), errors and a tiny JSON builder.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {
    private Http() {
    }

    /** An error reply: {"rc":"error","kind":"error","errc":N,"error":"..."} with an HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int errc;
        final String placeholder;

        ApiError(int status, int errc, String message, String placeholder) {
            super(message);
            this.status = status;
            this.errc = errc;
            this.placeholder = placeholder;
        }

        JsonObject body() {
            JsonObject o = J.o("rc", "error", "kind", "error", "errc", errc, "error", getMessage());
            if (placeholder != null) {
                o.addProperty("placeholder_value", placeholder);
            }
            return o;
        }
    }

    static ApiError fail(int errc, String message) {
        return new ApiError(400, errc, message, null);
    }

    /** A reply: JSON object, or raw bytes with a content type. */
    static final class Res {
        final int status;
        final JsonObject json;
        final byte[] bytes;
        final String type;

        Res(int status, JsonObject json, byte[] bytes, String type) {
            this.status = status;
            this.json = json;
            this.bytes = bytes;
            this.type = type;
        }

        static Res ok(JsonObject json) {
            if (!json.has("rc")) {
                json.addProperty("rc", "ok");
            }
            return new Res(200, json, null, null);
        }

        static Res raw(JsonObject json) {
            return new Res(200, json, null, null);
        }

        static Res bytes(byte[] data, String type) {
            return new Res(200, null, data, type);
        }
    }

    /** One request (or one batched sub-request): method after _method, path segments, params, files. */
    static final class Req {
        String method;
        String path;
        List<String> seg;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Headers headers = new Headers();
        String base;
        String sid;

        String p(String key) {
            return params.get(key);
        }

        String p(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        boolean has(String key) {
            String v = params.get(key);
            return v != null && !v.isEmpty();
        }

        String need(String key) {
            if (!has(key)) {
                throw fail(1006, "Missing parameter " + key);
            }
            return params.get(key);
        }

        int i(String key, int def) {
            try {
                return has(key) ? (int) Double.parseDouble(params.get(key).trim()) : def;
            } catch (NumberFormatException e) {
                throw fail(1006, "Bad number in " + key);
            }
        }

        double d(String key, double def) {
            try {
                return has(key) ? Double.parseDouble(params.get(key).trim()) : def;
            } catch (NumberFormatException e) {
                throw fail(1006, "Bad number in " + key);
            }
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        int segInt(int i) {
            try {
                return Integer.parseInt(seg(i));
            } catch (RuntimeException e) {
                throw fail(1010, "Unknown id " + seg(i));
            }
        }

        /** Splits the path (a malformed tail after '&' becomes query) and normalises it. */
        void setTarget(String rawPath, String rawQuery, boolean decodeQuery) {
            String query = rawQuery == null ? "" : rawQuery;
            int amp = rawPath.indexOf('&');
            if (amp >= 0) {
                query = rawPath.substring(amp + 1) + (query.isEmpty() ? "" : "&" + query);
                rawPath = rawPath.substring(0, amp);
            }
            if (rawPath.endsWith("/app=A")) {
                rawPath = rawPath.substring(0, rawPath.length() - "/app=A".length());
                params.put("app", "A");
            }
            while (rawPath.length() > 1 && rawPath.endsWith("/")) {
                rawPath = rawPath.substring(0, rawPath.length() - 1);
            }
            path = decode(rawPath);
            seg = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    seg.add(s);
                }
            }
            parsePairs(query, decodeQuery);
        }

        void parsePairs(String text, boolean decodeValues) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decodeValues ? decode(k) : k, decodeValues ? decode(v) : v);
            }
        }

        void parseBody(String contentType, byte[] body) {
            if (body.length == 0) {
                return;
            }
            String ct = contentType == null ? "" : contentType.toLowerCase();
            if (ct.startsWith("multipart/")) {
                parseMultipart(contentType, body);
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (ct.contains("json") || text.startsWith("{")) {
                JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else {
                parsePairs(text, true);
            }
        }

        private void parseMultipart(String contentType, byte[] body) {
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                return;
            }
            String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attr(head, "name");
                if (name != null) {
                    if (attr(head, "filename") != null) {
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            for (String part : head.split(";|\r\n")) {
                String t = part.trim();
                if (t.startsWith(key + "=")) {
                    return t.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Small JSON builder: J.o("k", v, ...) and J.a(...) with Strings, numbers, booleans, elements, lists. */
    static final class J {
        private J() {
        }

        static JsonObject o(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                o.add((String) kv[i], el(kv[i + 1]));
            }
            return o;
        }

        static JsonArray a(Collection<?> items) {
            JsonArray a = new JsonArray();
            for (Object item : items) {
                a.add(el(item));
            }
            return a;
        }

        static JsonElement el(Object v) {
            if (v == null) {
                return JsonNull.INSTANCE;
            } else if (v instanceof JsonElement) {
                return (JsonElement) v;
            } else if (v instanceof Number) {
                return new JsonPrimitive((Number) v);
            } else if (v instanceof Boolean) {
                return new JsonPrimitive((Boolean) v);
            } else if (v instanceof Collection) {
                return a((Collection<?>) v);
            } else if (v instanceof Map) {
                JsonObject o = new JsonObject();
                ((Map<?, ?>) v).forEach((k, x) -> o.add(String.valueOf(k), el(x)));
                return o;
            }
            return new JsonPrimitive(v.toString());
        }
    }
}
