// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// communities (search, details, admin edits and logo, joining, members' approval), places and
// messaging (recipients, conversations, threads, sending, read flags).
package backendstub;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;
import backendstub.Store.Member;
import backendstub.Store.Message;
import backendstub.Store.Org;
import backendstub.Store.User;

import static backendstub.Http.fail;

final class CommunityApi extends Router.Api {
    private static final int ORG_PAGE = 10;
    private static final int CONVERSATION_PAGE = 20;
    private static final String[] ORG_FIELDS = {"address1", "address2", "city", "country", "currency", "domain",
            "email", "lat", "lng", "name", "note", "phone", "postcode", "restriction"};
    private static final String[] JOIN_FIELDS = {"login", "firstname", "name", "phone", "country", "address1",
            "postcode", "city", "need"};

    CommunityApi(Store store, Views views) {
        super(store, views);
    }

    @Override
    Res handle(Req r) {
        String area = r.seg(1);
        String id = r.seg(2);
        boolean get = r.method.equals("GET");
        switch (area) {
            case "user":
                return r.has("allgroupsusers") ? recipients(r, id) : "joino".equals(r.seg(3)) ? join(r, self(r, id))
                        : joinWithPassword(r);
            case "organisation":
                if (id == null) {
                    return get ? search(r) : null;
                }
                return get ? organisation(r, AccountApi.parseId(id)) : editOrganisation(r, AccountApi.parseId(id));
            case "place":
                return get ? null : createPlace(r);
            case "admin":
                if ("emailgroupprov".equals(r.seg(3))) {
                    return preApprove(r, self(r, id));
                }
                return get ? authList(r, AccountApi.parseId(id)) : authorise(r, AccountApi.parseId(id));
            case "message":
                if ("conversations".equals(id)) {
                    return conversations(r);
                }
                return get ? thread(r) : r.method.equals("PUT") ? markRead(r) : send(r);
            default:
                return null;
        }
    }

    // ---- organisations -----------------------------------------------------------------------

    /** By fastcode, e-mail domain, name/city text or postcode (nearest first), paged by offset. */
    private Res search(Req r) {
        User viewer = store.bySid(r.sid);
        List<Org> found = new ArrayList<>();
        double[] near = r.has("postcode") ? geocode(r.p("postcode")) : null;
        String text = r.p("search", "").toLowerCase(Locale.ROOT).trim();
        for (Org o : store.orgs.values()) {
            boolean match = !r.has("type") || o.get("type").equalsIgnoreCase(r.p("type"));
            if (r.has("fastcode")) {
                match &= o.get("fastcode").equalsIgnoreCase(r.p("fastcode").trim());
            } else if (r.has("domain")) {
                match &= !o.get("domain").isEmpty() && o.get("domain").equalsIgnoreCase(r.p("domain").trim());
            } else if (r.has("postcode")) {
                match &= near != null ? Maps.meters(near[0], near[1], o.lat(), o.lng()) < 25_000
                        : squash(o.get("postcode")).startsWith(squash(r.p("postcode")));
            } else if (!text.isEmpty()) {
                match &= o.get("name").toLowerCase(Locale.ROOT).contains(text)
                        || o.get("city").toLowerCase(Locale.ROOT).contains(text);
            }
            if (match) {
                found.add(o);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(o -> Maps.meters(near[0], near[1], o.lat(), o.lng())));
        }
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + ORG_PAGE); i++) {
            page.add(views.org(found.get(i), viewer));
        }
        return Res.ok(J.o("organisations", page, "count", found.size()));
    }

    private double[] geocode(String postcode) {
        for (Store.Address a : store.gazetteer) {
            if (!a.postcode.isEmpty() && squash(a.postcode).equals(squash(postcode))) {
                return new double[]{a.lat, a.lng};
            }
        }
        return null;
    }

    private static String squash(String s) {
        return s.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private Res organisation(Req r, int oid) {
        Org o = store.org(oid);
        if (r.has("file")) {
            return AccountApi.picture(store, "organisation/" + oid + "/" + r.p("file"));
        }
        if (r.has("key")) {
            String key = r.p("key");
            if (!key.equals("gDesc")) {
                memberOf(me(r), oid, true);
            }
            String value = o.get(key);
            return Res.ok(J.o("value", value.isEmpty() ? "{ }" : value));
        }
        return Res.ok(J.o("organisations", List.of(views.org(o, store.bySid(r.sid)))));
    }

    /** Admin edits, the logo upload (multipart "file") and the logo delete. */
    private Res editOrganisation(Req r, int oid) {
        Org o = store.org(oid);
        memberOf(me(r), oid, true);
        String key = "organisation/" + oid + "/LOGO";
        if (r.method.equals("DELETE")) {
            store.pictures.remove(key);
            o.tspic = 0;
            return Res.ok(J.o());
        }
        if (r.files.containsKey("file")) {
            store.pictures.put(key, r.files.get("file"));
            o.tspic = store.now();
            return Res.ok(J.o("tspic", o.tspic));
        }
        if (r.has("key")) {
            if (!r.p("key").equals("gDesc") && !r.p("key").equals("uIdentifier")) {
                throw fail(1006, "Unknown key " + r.p("key"));
            }
            o.f.put(r.p("key"), r.p("value", ""));
            return Res.ok(J.o());
        }
        if (r.has("restriction") && !r.p("restriction").matches("[OC]")) {
            throw fail(1006, "restriction must be O or C");
        }
        if (r.has("currency") && !r.p("currency").matches("[A-Z]{3}")) {
            throw fail(1006, "Invalid currency");
        }
        for (String k : ORG_FIELDS) {
            boolean coordinate = k.equals("lat") || k.equals("lng");
            if (r.p(k) != null && !(coordinate && Double.isNaN(r.d(k, Double.NaN)))) {
                o.f.put(k, r.p(k));
            }
        }
        return Res.ok(J.o("organisations", List.of(views.org(o, me(r)))));
    }

    // ---- joining and places ------------------------------------------------------------------

    /** The member's details, custom fields and car park, then the membership status. */
    private Res join(Req r, User u) {
        Org o = store.orgBy("rcode", r.need("rcode"));
        if (o == null) {
            throw fail(1010, "Unknown community");
        }
        for (String k : JOIN_FIELDS) {
            if (r.has(k)) {
                u.f.put(k, r.p(k));
            }
        }
        if (r.has("lat") && r.has("lng")) {
            u.lat = r.d("lat", 0);
            u.lng = r.d("lng", 0);
        }
        String status = store.join(u, o, false);
        Member m = store.member(u.id, o.id);
        if (r.has("custom_fields")) {
            u.custom.add(String.valueOf(o.id), JsonParser.parseString(r.p("custom_fields")));
        }
        if (r.has("idocp")) {
            m.idocp = r.p("idocp");
            u.f.put("idocp", r.p("idocp"));
        }
        return Res.ok(J.o("status", status, "oid", o.id));
    }

    /** The same join, identified by e-mail and password; an unknown e-mail signs up first. */
    private Res joinWithPassword(Req r) {
        if (!r.method.equals("POST")) {
            return null;
        }
        User u = store.userByEmail(r.need("email"));
        if (u == null) {
            Org o = store.orgBy("rcode", r.need("rcode"));
            u = store.addUser(r.p("email"), r.need("pwd"), o == null ? 1 : o.idpltf);
            store.mail(u.email, r.base + "/activate.php?code=" + u.activation);
        } else if (!u.password.equals(r.p("pwd"))) {
            throw fail(1016, "The password is incorrect");
        }
        return join(r, u);
    }

    private Res createPlace(Req r) {
        User u = me(r);
        if (r.has("uid") && !r.p("uid").equals(String.valueOf(u.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        Org o = store.orgBy("rcode", r.need("rcode"));
        if (o == null || store.member(u.id, o.id) == null) {
            throw fail(1004, "Join the community before adding a place to it");
        }
        Store.Place p = store.setPlace(u, o, r.p("type", "Home"), r.p("address", ""), r.p("city", ""),
                r.p("postcode", ""), r.p("country", u.get("country")), r.d("lat", Double.NaN), r.d("lng", Double.NaN));
        if (Double.isNaN(p.lat) || Double.isNaN(p.lng)) {
            store.places.remove(p);
            throw fail(1006, "lat and lng are required");
        }
        p.readonly = "Y".equals(r.p("readonly"));
        return Res.ok(J.o("id", p.id));
    }

    // ---- community admin ---------------------------------------------------------------------

    private Res authList(Req r, int oid) {
        memberOf(me(r), oid, true);
        List<Object> list = new ArrayList<>();
        for (boolean active : new boolean[]{true, false}) {
            for (Member m : store.members(oid, false)) {
                if (m.active == active) {
                    User u = store.users.get(m.uid);
                    list.add(J.o("idu", String.valueOf(u.id), "login", u.get("login"), "email", u.email,
                            "authorised", m.active ? "Y" : "N"));
                }
            }
        }
        return Res.ok(J.o("authlist", list));
    }

    private Res authorise(Req r, int oid) {
        memberOf(me(r), oid, true);
        Member m = store.member(AccountApi.parseId(r.need("uid")), oid);
        if (m == null) {
            throw fail(1010, "This user did not ask to join");
        }
        m.active = true;
        return Res.ok(J.o());
    }

    /** E-mails (space separated) that join without approval; waiting members are let in. */
    private Res preApprove(Req r, User admin) {
        int oid = r.i("oid", 0);
        Org o = store.org(oid);
        memberOf(admin, oid, true);
        int n = 0;
        for (String email : r.need("emails").trim().split("\\s+")) {
            if (!email.contains("@")) {
                throw fail(1006, "Not an e-mail address: " + email);
            }
            o.preApproved.add(email.toLowerCase(Locale.ROOT));
            User u = store.userByEmail(email);
            Member m = u == null ? null : store.member(u.id, oid);
            if (m != null) {
                m.active = true;
            }
            n++;
        }
        return Res.ok(J.o("count", n));
    }

    // ---- messaging ---------------------------------------------------------------------------

    /** Everyone who shares an active community with the user. */
    private Res recipients(Req r, String id) {
        User me = self(r, id);
        Map<Integer, Integer> seen = new LinkedHashMap<>();
        for (Org o : store.orgsOf(me, true)) {
            for (Member m : store.members(o.id, true)) {
                if (m.uid != me.id) {
                    seen.putIfAbsent(m.uid, o.id);
                }
            }
        }
        List<Object> users = new ArrayList<>();
        seen.forEach((uid, oid) -> {
            User u = store.users.get(uid);
            users.add(J.o("id", String.valueOf(u.id), "firstname", u.get("firstname"), "name", u.get("name"),
                    "login", u.get("login"), "email", u.email, "activated", u.emailv, "tspic", u.tspic,
                    "oid", String.valueOf(oid)));
        });
        return Res.ok(J.o("users", users));
    }

    /** One row per correspondent, newest first, with unread counts. */
    private Res conversations(Req r) {
        User me = me(r);
        Map<Integer, Message> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new LinkedHashMap<>();
        int totalUnread = 0;
        for (Message m : store.messages) {
            if (m.from != me.id && m.to != me.id) {
                continue;
            }
            int other = m.from == me.id ? m.to : m.from;
            last.merge(other, m, (a, b) -> b.ts > a.ts || (b.ts == a.ts && b.id > a.id) ? b : a);
            if (m.to == me.id && m.readTs == 0) {
                unread.merge(other, 1, Integer::sum);
                totalUnread++;
            }
        }
        List<Message> rows = new ArrayList<>(last.values());
        rows.sort(Comparator.comparingLong((Message m) -> m.ts).thenComparingInt(m -> m.id).reversed());
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(rows.size(), offset + CONVERSATION_PAGE); i++) {
            Message m = rows.get(i);
            User other = store.users.get(m.from == me.id ? m.to : m.from);
            page.add(J.o("user_id", other.id, "user_login", other.get("login"),
                    "user_firstname", other.get("firstname"), "user_lastname", other.get("name"),
                    "user_deleted_ts", null, "message_ts", Store.ts(m.ts), "message_text", m.text,
                    "message_unread_count", unread.getOrDefault(other.id, 0)));
        }
        return Res.ok(J.o("total_message_unread_count", totalUnread, "conversations", page,
                "conversationList", page, "count", rows.size()));
    }

    /** The messages between two users, newest first, count/offset paged. */
    private Res thread(Req r) {
        User me = me(r);
        if (r.has("from") && !r.p("from").equals(String.valueOf(me.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        User other = store.user(AccountApi.parseId(r.need("to")));
        List<Message> list = new ArrayList<>();
        for (Message m : store.messages) {
            if ((m.from == me.id && m.to == other.id) || (m.from == other.id && m.to == me.id)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((Message m) -> m.ts).thenComparingInt(m -> m.id).reversed());
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + r.i("count", 50)); i++) {
            Message m = list.get(i);
            User from = store.users.get(m.from);
            User to = store.users.get(m.to);
            page.add(J.o("id", String.valueOf(m.id), "oid", String.valueOf(m.oid), "type", m.type, "text", m.text,
                    "ts", Store.ts(m.ts), "from", J.o("id", String.valueOf(from.id), "name", from.get("login"), "kind", "U"),
                    "to", List.of(J.o("id", String.valueOf(to.id), "name", to.get("login"), "kind", "U",
                            "read", m.readTs == 0 ? "" : Store.ts(m.readTs)))));
        }
        return Res.ok(J.o("count", page.size(), "total", list.size(), "messages", page));
    }

    /** A message to a user id, or to ORGANISATION_USERS (admins only); recipients are "mailed". */
    private Res send(Req r) {
        User me = me(r);
        if (r.has("from") && !r.p("from").equals(String.valueOf(me.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        String text = r.need("text").trim();
        int oid = r.i("oid", 0);
        List<User> to = new ArrayList<>();
        if ("ORGANISATION_USERS".equals(r.need("to"))) {
            memberOf(me, oid, true);
            for (Member m : store.members(oid, true)) {
                if (m.uid != me.id) {
                    to.add(store.users.get(m.uid));
                }
            }
        } else {
            to.add(store.user(AccountApi.parseId(r.p("to"))));
        }
        Message sent = null;
        for (User u : to) {
            sent = store.send(me, u, oid, "ORGANISATION_USERS".equals(r.p("to")) ? "A" : r.p("type", "U"), text);
            if (r.has("link")) {
                store.mail(u.email, r.p("link").replace("%%MID%%", String.valueOf(sent.id))
                        .replace("%%TOUID%%", String.valueOf(u.id)));
            }
        }
        return Res.ok(J.o("id", sent == null ? 0 : sent.id, "count", to.size()));
    }

    private Res markRead(Req r) {
        User me = me(r);
        if (r.has("readto") && !r.p("readto").equals(String.valueOf(me.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        return Res.ok(J.o("count", store.markRead(AccountApi.parseId(r.need("readfrom")), me.id)));
    }
}
