// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// the router. It normalises the app's URLs (_method tunnelling, '&' instead of '?', "/app=A"),
// finds the session, runs the handler and then any batched sub-requests of the "api" field.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import backendstub.Http.ApiError;
import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;

final class Router implements HttpHandler {
    private final Store store;
    private final Maps maps;
    private final AccountApi account;
    private final CommunityApi community;
    private final JourneyApi journeys;
    private final WalletApi wallet;

    Router(Store store) {
        this.store = store;
        Views views = new Views(store);
        this.maps = new Maps(store);
        this.account = new AccountApi(store, views);
        this.community = new CommunityApi(store, views);
        this.journeys = new JourneyApi(store, views);
        this.wallet = new WalletApi(store, views);
    }

    /** Shared base of the handler groups: the store and the session checks. */
    abstract static class Api {
        final Store store;
        final Views views;

        Api(Store store, Views views) {
            this.store = store;
            this.views = views;
        }

        /** The route's reply, or null when the group has no such route. */
        abstract Res handle(Req r);

        Store.User me(Req r) {
            Store.User u = store.bySid(r.sid);
            if (u == null) {
                throw new ApiError(401, 1003, "Session expired, please log in again", null);
            }
            return u;
        }

        /** The session user, who must be the user named in the path. */
        Store.User self(Req r, String uid) {
            Store.User u = me(r);
            if (!String.valueOf(u.id).equals(uid)) {
                throw Http.fail(1004, "Not allowed for this user");
            }
            return u;
        }

        Store.Member memberOf(Store.User u, int oid, boolean admin) {
            Store.Member m = store.member(u.id, oid);
            if (m == null || !m.active || (admin && !m.admin)) {
                throw Http.fail(1004, admin ? "Only an administrator can do this" : "Not a member of this community");
            }
            return m;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.headers = ex.getRequestHeaders();
            String host = r.headers.getFirst("Host");
            r.base = ("https".equals(r.headers.getFirst("X-Forwarded-Proto")) ? "https://" : "http://")
                    + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            r.setTarget(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), true);
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                r.parseBody(r.headers.getFirst("Content-Type"), body);
            } catch (RuntimeException e) {
                throw Http.fail(1006, "Unreadable request body");
            }
            synchronized (store) {
                res = dispatch(r);
            }
        } catch (ApiError e) {
            res = new Res(e.status, e.body(), null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = new Res(500, J.o("rc", "error", "kind", "error", "errc", 9002, "error", String.valueOf(e)), null, null);
        }
        byte[] out = res.json != null ? res.json.toString().getBytes(StandardCharsets.UTF_8) : res.bytes;
        ex.getResponseHeaders().set("Content-Type", res.json != null ? "application/json; charset=utf-8" : res.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(res.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Res dispatch(Req r) {
        if (r.sid == null) {
            r.sid = firstNonEmpty(r.headers.getFirst("sid"), r.headers.getFirst("session"), r.p("sid"), cookieSid(r));
        }
        if (r.has("_method")) {
            r.method = r.p("_method").toUpperCase();
        }
        Res res = route(r);
        if (res == null) {
            throw new ApiError(404, 9002, "No such endpoint: " + r.method + " " + r.path, null);
        }
        if (r.has("api") && res.status == 200 && res.json != null) {
            res.json.add("api", batch(r));
        }
        return res;
    }

    private Res route(Req r) {
        if ("maps".equals(r.seg(0))) {
            return maps.handle(r);
        }
        if (!"api".equals(r.seg(0)) || r.seg(1) == null) {
            return null;
        }
        String area = r.seg(1);
        String sub = r.seg(3);
        switch (area) {
            case "user":
                if ("journey".equals(sub)) {
                    return journeys.handle(r);
                } else if ("paymentfees".equals(sub)) {
                    return wallet.handle(r);
                } else if ("joino".equals(sub) || r.has("allgroupsusers") || (r.seg(2) == null && r.has("rcode"))) {
                    return community.handle(r);
                }
                return account.handle(r);
            case "session":
            case "platform":
            case "search":
                return account.handle(r);
            case "organisation":
                return "carpark".equals(sub) ? wallet.handle(r) : community.handle(r);
            case "place":
            case "admin":
            case "message":
                return community.handle(r);
            case "trax":
            case "journey":
            case "transaction":
                return journeys.handle(r);
            default:
                return wallet.handle(r);
        }
    }

    /** Runs {"reqs":[{"method","uri","qs"}]} in the caller's session; qs values are taken verbatim. */
    private JsonArray batch(Req parent) {
        JsonArray results = new JsonArray();
        JsonArray reqs;
        try {
            reqs = JsonParser.parseString(parent.p("api")).getAsJsonObject().getAsJsonArray("reqs");
        } catch (RuntimeException e) {
            throw Http.fail(1006, "Unreadable api batch");
        }
        for (JsonElement el : reqs) {
            JsonObject spec = el.getAsJsonObject();
            String uri = spec.get("uri").getAsString();
            Req sub = new Req();
            sub.method = spec.has("method") ? spec.get("method").getAsString().toUpperCase() : "POST";
            sub.headers = parent.headers;
            sub.base = parent.base;
            int q = uri.indexOf('?');
            sub.setTarget(q < 0 ? uri : uri.substring(0, q), q < 0 ? null : uri.substring(q + 1), true);
            sub.parsePairs(spec.has("qs") ? spec.get("qs").getAsString() : "", false);
            sub.sid = firstNonEmpty(parent.sid, sub.p("sid"));
            try {
                Res res = dispatch(sub);
                results.add(J.o("uri", uri, "status", res.status, "body", res.json));
            } catch (ApiError e) {
                results.add(J.o("uri", uri, "status", e.status, "body", e.body()));
            }
        }
        return results;
    }

    private static String cookieSid(Req r) {
        String cookie = r.headers.getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String t = c.trim();
                if (t.startsWith("sid=")) {
                    return t.substring(4);
                }
            }
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
