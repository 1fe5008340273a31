// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// log-in, sign-up, e-mail verification, passwords, the user profile and its pictures, consents,
// travel times, statistics, positions, platforms and route matching (/api/search).
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import backendstub.Http.ApiError;
import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;
import backendstub.Store.Member;
import backendstub.Store.Org;
import backendstub.Store.Place;
import backendstub.Store.Times;
import backendstub.Store.User;

import static backendstub.Http.fail;

final class AccountApi extends Router.Api {
    private static final Map<String, String> ALLOWED = Map.of("need", "D|P|DP|W|C|T|X", "candrive", "Y|N",
            "gender", "F|M|O", "smoke", "Y|N|D", "quiet", "Y|N|D", "samegender", "Y|N|D", "show_lastactive", "Y|N");

    AccountApi(Store store, Views views) {
        super(store, views);
    }

    @Override
    Res handle(Req r) {
        String area = r.seg(1);
        String id = r.seg(2);
        String sub = r.seg(3);
        boolean get = r.method.equals("GET");
        if (area.equals("session")) {
            return "devicereg".equals(id) ? deviceReg(r) : id == null && !get ? login(r) : null;
        } else if (area.equals("platform")) {
            return "list".equals(id) && get ? platforms(r) : null;
        } else if (area.equals("search")) {
            return get ? search(r) : null;
        } else if (id == null) {
            if (!get) {
                return register(r);
            }
            return r.has("activate") ? activate(r) : r.has("resetpwd") ? requestReset(r)
                    : r.has("newpwd") ? resetPassword(r) : Res.ok(views.user(me(r)));
        } else if (id.equals("resendemail")) {
            return resend(r);
        } else if (sub == null) {
            if (get) {
                return r.has("file") ? picture(store, "user/" + id + "/" + r.p("file"))
                        : r.has("profile") ? profile(r) : r.has("hijack") ? hijack(r) : Res.ok(views.user(self(r, id)));
            }
            return r.method.equals("PUT") ? update(r, self(r, id)) : r.method.equals("DELETE") ? deletePicture(r, id)
                    : uploadPicture(r, id);
        }
        switch (sub) {
            case "stat":
                return stats(r, id);
            case "consents":
                return consents(r, id);
            case "position":
                return position(r, id);
            case "traveltimes":
                return travelTimes(r, id);
            default:
                return null;
        }
    }

    // ---- session -----------------------------------------------------------------------------

    private Res login(Req r) {
        User u = store.userByEmail(r.p("login"));
        if (u == null || (r.has("idpltf") && r.i("idpltf", 0) != u.idpltf)) {
            throw fail(1001, "This e-mail address is not recognised");
        }
        long now = store.now();
        if (u.lockouts >= 3) {
            throw fail(1039, "The account is locked, please reset the password");
        }
        if (u.lockedUntil > now) {
            throw new ApiError(400, 1040, "Too many failed attempts",
                    String.valueOf((u.lockedUntil - now + 59_999) / 60_000));
        }
        if (!u.password.equals(r.p("password"))) {
            u.failures++;
            if (u.failures < Store.MAX_FAILURES) {
                throw new ApiError(400, 1038, "Incorrect e-mail or password",
                        String.valueOf(Store.MAX_FAILURES - u.failures));
            }
            u.failures = 0;
            u.lockouts++;
            u.lockedUntil = now + Store.LOCK_MINUTES * 60_000L;
            if (u.lockouts >= 3) {
                throw fail(1039, "The account is locked, please reset the password");
            }
            throw new ApiError(400, 1040, "Too many failed attempts", String.valueOf(Store.LOCK_MINUTES));
        }
        u.failures = 0;
        u.lockouts = 0;
        if (!u.emailv.equals("Y")) {
            throw fail(1005, "Please verify your e-mail address first");
        }
        if (r.headers.getFirst("lang") != null) {
            u.f.put("lang", r.headers.getFirst("lang"));
        }
        Store.Session s = store.openSession(u, r.i("logansrun", 7200));
        u.lastActive = now;
        JsonObject o = r.has("refresh") ? J.o("id", String.valueOf(u.id)) : views.user(u);
        o.addProperty("sid", s.sid);
        return Res.ok(o);
    }

    private Res deviceReg(Req r) {
        User u = me(r);
        for (String k : new String[]{"type", "deviceid", "regid", "appVersion", "appBuildNumber", "status_gps",
                "status_bt", "permission_gps", "permission_bt", "status_network"}) {
            u.device.put(k, r.p(k, ""));
        }
        return Res.ok(J.o());
    }

    private Res platforms(Req r) {
        String state = r.p("state", "");
        List<Object> list = new ArrayList<>();
        for (Store.Platform p : store.platforms) {
            if (state.isEmpty() || p.state.equals("prod") || p.state.equals(state)) {
                list.add(J.o("pid", p.pid, "name", p.name, "sname", p.sname, "deflang", p.deflang, "url", p.url,
                        "baseurl", p.url, "service", p.service, "state", p.state, "ts", Store.ts(p.ts),
                        "country", p.country, "json", "{}"));
            }
        }
        return Res.ok(J.o("platforms", list));
    }

    // ---- sign-up, verification, passwords ----------------------------------------------------

    private Res register(Req r) {
        String email = r.need("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(1006, "Invalid e-mail address");
        }
        if (r.need("pwd").length() < 6) {
            throw fail(1006, "The password is too short");
        }
        User u = store.addUser(email, r.p("pwd"), r.i("idpltf", 1));
        u.f.put("lang", r.p("lang", "en"));
        applyConsents(u, r.p("consent"));
        u.device.put("regid", r.p("regid", ""));
        u.device.put("deviceid", r.p("deviceid", ""));
        store.mail(u.email, r.base + "/activate.php?code=" + u.activation);
        return Res.ok(J.o("id", String.valueOf(u.id)));
    }

    private Res activate(Req r) {
        for (User u : store.users.values()) {
            if (r.p("activate").equals(u.activation)) {
                if (u.emailv.equals("Y")) {
                    throw fail(9023, "This e-mail address is already verified");
                }
                u.emailv = "Y";
                return Res.ok(J.o("email", u.email));
            }
        }
        throw fail(1011, "Unknown activation code");
    }

    private Res resend(Req r) {
        User u = store.userByEmail(r.need("email"));
        if (u == null) {
            throw fail(1001, "This e-mail address is not recognised");
        }
        if (u.emailv.equals("Y")) {
            throw fail(9023, "This e-mail address is already verified");
        }
        if (u.resendAt != 0 && store.now() - u.resendAt < 3_600_000L) {
            throw fail(9025, "The e-mail was sent less than an hour ago");
        }
        u.resendAt = store.now();
        store.mail(u.email, r.base + "/activate.php?code=" + u.activation);
        return Res.ok(J.o());
    }

    private Res requestReset(Req r) {
        User u = store.userByEmail(r.p("email"));
        if (u == null) {
            throw fail(1009, "This e-mail address is not recognised");
        }
        u.resetToken = Store.token(16);
        u.resetUntil = store.now() + 24 * 3_600_000L;
        String link = r.has("link") ? r.p("link") : r.base + "/";
        store.mail(u.email, (link.endsWith("/") ? link : link + "/") + "login.php?resetpwd=" + u.resetToken);
        return Res.ok(J.o());
    }

    /** newpwd carries the reset token and password the new password, as the app sends them. */
    private Res resetPassword(Req r) {
        for (User u : store.users.values()) {
            if (r.p("newpwd").equals(u.resetToken) && u.resetUntil > store.now()) {
                if (r.p("password", "").length() < 6) {
                    throw fail(1006, "The password is too short");
                }
                u.password = r.p("password");
                u.resetToken = null;
                u.failures = 0;
                u.lockouts = 0;
                u.lockedUntil = 0;
                u.emailv = "Y";
                return Res.ok(J.o("email", u.email));
            }
        }
        throw fail(1011, "This reset link is not valid any more");
    }

    // ---- the user ----------------------------------------------------------------------------

    /** 200 with rc "error" on a refused change, as the app's profile screens expect. */
    private Res update(Req r, User u) {
        try {
            if (r.has("curpassword") || r.has("pwd")) {
                if (!u.password.equals(r.p("curpassword"))) {
                    throw fail(1016, "The current password is incorrect");
                }
                if (r.need("pwd").length() < 6) {
                    throw fail(1006, "The password is too short");
                }
                u.password = r.p("pwd");
            }
            if (r.has("email") && !r.p("email").equalsIgnoreCase(u.email)) {
                if (store.userByEmail(r.p("email")) != null) {
                    throw fail(1026, "An account with this e-mail already exists");
                }
                u.email = r.p("email").trim();
            }
            for (String k : Store.USER_FIELDS) {
                String v = r.p(k);
                if (v != null) {
                    if (ALLOWED.containsKey(k) && !v.matches(ALLOWED.get(k))) {
                        throw fail(1006, "Invalid value for " + k);
                    }
                    u.f.put(k, v);
                }
            }
            if (r.has("lat") && r.has("lng")) {
                u.lat = r.d("lat", 0);
                u.lng = r.d("lng", 0);
            }
            applyConsents(u, r.p("consent"));
            if (r.has("oid")) {
                Member m = store.member(u.id, r.i("oid", 0));
                if (m == null) {
                    throw fail(1004, "Not a member of this community");
                }
                if (r.has("custom_fields")) {
                    u.custom.add(String.valueOf(m.oid), JsonParser.parseString(r.p("custom_fields")));
                }
                if (r.p("ounote") != null) {
                    m.ounote = r.p("ounote");
                }
                if (r.has("idocp")) {
                    m.idocp = r.p("idocp");
                }
            }
            return Res.ok(J.o("id", String.valueOf(u.id)));
        } catch (ApiError e) {
            return Res.raw(e.body());
        }
    }

    private void applyConsents(User u, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        for (JsonElement el : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject c = el.getAsJsonObject();
            store.setConsent(u, c.get("key").getAsString(), c.get("val").getAsString());
        }
    }

    private Res hijack(Req r) {
        me(r);
        String who = r.seg(2);
        User target = who.contains("@") ? store.userByEmail(who) : store.users.get(parseId(who));
        if (target == null) {
            throw fail(1001, "Unknown user " + who);
        }
        // The session now acts as the hijacked user, so the app's next requests load that user.
        store.sessions.get(r.sid).uid = target.id;
        return Res.ok(views.user(target));
    }

    /** Another member's travel times (as a real array) with their age, plus a short profile. */
    private Res profile(Req r) {
        self(r, r.seg(2));
        User other = store.user(parseId(r.need("uid")));
        Times t = store.timesFor(other, r.i("oid", 0));
        JsonArray times = new JsonArray();
        if (t != null) {
            JsonObject o = Views.times(t);
            o.addProperty("last_update", views.age(t.updated).toString());
            times.add(o);
        }
        return Res.ok(J.o("id", String.valueOf(other.id), "login", other.get("login"),
                "firstname", other.get("firstname"), "name", other.get("name"), "need", other.get("need"),
                "traveltimes", times));
    }

    private Res uploadPicture(Req r, String id) {
        User u = self(r, id);
        String kind = r.p("file", "PROFILEPIC");
        byte[] data = r.files.get("file");
        if (data == null || data.length == 0 || !(kind.equals("PROFILEPIC") || kind.equals("CARPIC"))) {
            throw fail(1006, "Expected a PROFILEPIC or CARPIC file part");
        }
        store.pictures.put("user/" + id + "/" + kind, data);
        long version = store.now();
        if (kind.equals("PROFILEPIC")) {
            u.tspic = version;
        } else {
            u.tscarpic = version;
        }
        return Res.ok(J.o("tspic", version));
    }

    private Res deletePicture(Req r, String id) {
        User u = self(r, id);
        String kind = r.need("file");
        store.pictures.remove("user/" + id + "/" + kind);
        if (kind.equals("CARPIC")) {
            u.tscarpic = 0;
        } else {
            u.tspic = 0;
        }
        return Res.ok(J.o());
    }

    /** Serves a stored picture; a *_THUMB128 name is the same picture scaled to 128 px. */
    static Res picture(Store store, String key) {
        boolean thumb = key.endsWith("_THUMB128");
        byte[] data = store.pictures.get(thumb ? key.substring(0, key.length() - "_THUMB128".length()) : key);
        if (data == null) {
            throw new ApiError(404, 1010, "No picture", null);
        }
        if (thumb) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    BufferedImage small = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                    small.getGraphics().drawImage(img.getScaledInstance(128, 128, Image.SCALE_SMOOTH), 0, 0, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(small, "jpg", out);
                    data = out.toByteArray();
                }
            } catch (IOException e) {
                // keep the original bytes
            }
        }
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return Res.bytes(data, png ? "image/png" : "image/jpeg");
    }

    // ---- consents, statistics, positions, travel times ---------------------------------------

    private Res consents(Req r, String id) {
        User u = self(r, id);
        List<Object> payload = new ArrayList<>();
        for (JsonObject c : Views.consentCatalogue()) {
            c.addProperty("value", store.consent(u, c.get("id").getAsString()).equals("Y"));
            payload.add(c);
        }
        return Res.ok(J.o("payloadData", payload));
    }

    private Res stats(Req r, String id) {
        me(r);
        User u = store.user(parseId(r.p("uid", id)));
        int oid = r.i("oid", 0);
        long from = 0, to = Long.MAX_VALUE;
        if (r.has("year") && r.has("month")) {
            LocalDate first = LocalDate.of(r.i("year", 2000), r.i("month", 1), 1);
            from = first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            to = first.plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        Map<String, Object> s = store.stats(u.id, oid, from, to);
        return Res.ok(J.o("stats", J.o("ticket", s.get("tickets"), "trips", s.get("trips"),
                "trips_carpool", s.get("trips_carpool"), "trips_cycle", s.get("trips_cycle"),
                "trips_walk", s.get("trips_walk"), "co2", s.get("co2"), "rank", store.rank(u.id, oid))));
    }

    private Res position(Req r, String id) {
        if (r.method.equals("GET")) {
            me(r);
            User u = store.user(parseId(id));
            if (u.posLat == null) {
                throw fail(1010, "No position known yet");
            }
            return Res.ok(J.o("lat", u.posLat, "lng", u.posLng, "ts", Store.ts(u.posTs)));
        }
        User u = self(r, id);
        u.posLat = r.d("lat", 0);
        u.posLng = r.d("lng", 0);
        u.posTs = store.now();
        return Res.ok(J.o());
    }

    private Res travelTimes(Req r, String id) {
        User u = self(r, id);
        int oid = r.i("oid", 0);
        if (r.method.equals("GET")) {
            Times t = store.timesFor(u, oid);
            return Res.ok(J.o("traveltimes", (t == null ? new JsonArray() : J.a(List.of(Views.times(t)))).toString()));
        }
        store.setTimes(u, oid, r.params);
        return Res.ok(J.o("traveltimes", J.a(List.of(Views.times(store.times(u, oid, false))))));
    }

    // ---- route matching ----------------------------------------------------------------------

    /**
     * Members of the community with a Home place, filtered by role (for=driver|passenger|both), by
     * travel days and by arrival/leave time within tol minutes; dev is the pick-up detour in minutes.
     */
    private Res search(Req r) {
        User me = me(r);
        int oid = r.i("oid", 0);
        Org org = store.org(oid);
        memberOf(me, oid, false);
        boolean custom = r.has("cd");
        String role = r.p("for", "both");
        String[] days = r.has("day") ? r.p("day").split("\\|") : Store.DAYS;
        String arrival = r.p("arrival", "");
        String leave = r.p("leave", "");
        int tol = r.i("tol", 0);
        Place mine = store.place(me.id, oid, "Home");
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> devs = new HashMap<>();
        for (Member m : store.members(oid, true)) {
            User u = store.users.get(m.uid);
            Place home = store.place(m.uid, oid, "Home");
            String need = u.get("need");
            if (m.uid == me.id || home == null || (role.equals("driver") && !need.contains("D"))
                    || (role.equals("passenger") && !need.contains("P"))) {
                continue;
            }
            Times t = store.timesFor(u, oid);
            if (!custom) {
                int best = Integer.MAX_VALUE;
                for (String d : days) {
                    if (t != null && t.v.get(d + "_on").equals("Y")) {
                        int diff = !arrival.isEmpty() ? gap(t.v.get(d + "_leave"), arrival)
                                : !leave.isEmpty() ? gap(t.v.get(d + "_return"), leave) : 0;
                        best = Math.min(best, diff);
                    }
                }
                if (best == Integer.MAX_VALUE || best > Math.max(tol, 0) && !(arrival.isEmpty() && leave.isEmpty())) {
                    continue;
                }
            }
            double dev = mine == null ? 0 : detourMinutes(mine, home, org);
            Map<String, Object> s = store.stats(u.id, oid, 0, Long.MAX_VALUE);
            JsonObject item = J.o("id", String.valueOf(u.id), "need", need, "dev", dev, "trips", s.get("trips"),
                    "tickets", s.get("tickets"), "co2", s.get("co2"), "tt", t == null ? J.o() : Views.times(t));
            found.add(item);
            devs.put(item, dev);
        }
        found.sort(Comparator.comparing(devs::get));
        List<JsonObject> page = found.subList(0, Math.min(found.size(), r.i("count", 100)));
        return Res.ok(J.o("selected", page, "count", page.size()));
    }

    /** Minutes between two "HH:mm[:ss]" times of day, across midnight. */
    private static int gap(String a, String b) {
        int d = Math.abs(minutes(a) - minutes(b)) % 1440;
        return Math.min(d, 1440 - d);
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
    }

    /** The smaller detour (at 40 km/h) when one of the two picks the other up on the way to work. */
    private static double detourMinutes(Place a, Place b, Org org) {
        double ab = Maps.meters(a.lat, a.lng, b.lat, b.lng);
        double aw = Maps.meters(a.lat, a.lng, org.lat(), org.lng());
        double bw = Maps.meters(b.lat, b.lng, org.lat(), org.lng());
        double metres = Math.min(ab + bw - aw, ab + aw - bw);
        return Math.round(Math.max(0, metres) / 1000.0 / 40.0 * 60.0 * 10) / 10.0;
    }

    static int parseId(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw fail(1010, "Unknown id " + s);
        }
    }
}
