// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// the in-memory store. Every reply the server gives is computed from what is held here.
package backendstub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static backendstub.Http.fail;

final class Store {
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final String[] USER_FIELDS = {"login", "name", "firstname", "phone", "phone_pro", "email_perso", "county",
            "country", "city", "postcode", "address1", "address2", "company", "department", "pro_id", "vrm", "fb_uid",
            "candrive", "gender", "smoke", "quiet", "samegender", "idocp", "show_lastactive", "note", "need", "lang"};
    static final double CO2_KG_PER_KM = 0.12;
    static final int MAX_FAILURES = 5;
    static final int LOCK_MINUTES = 15;
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Platform {
        int pid;
        String name, sname, deflang, country, service, state, url;
        long ts;
    }

    static final class User {
        final int id;
        String email, password, emailv = "N";
        final Map<String, String> f = new LinkedHashMap<>();
        Double lat, lng, posLat, posLng;
        long tspic, tscarpic, tacDate, created, lastActive, resendAt, resetUntil, lockedUntil, posTs;
        int idpltf = 1, failures, lockouts;
        String activation, resetToken;
        final JsonObject consents = new JsonObject();
        final JsonObject custom = new JsonObject();
        final Map<Integer, Times> times = new TreeMap<>();
        final Map<String, String> device = new LinkedHashMap<>();
        final Map<String, String> vodacom = new LinkedHashMap<>();

        User(int id) {
            this.id = id;
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }
    }

    static final class Times {
        final int oid;
        final Map<String, String> v = new LinkedHashMap<>();
        long updated;

        Times(int oid) {
            this.oid = oid;
            for (String d : DAYS) {
                v.put(d + "_leave", "00:00:00");
                v.put(d + "_return", "00:00:00");
                v.put(d + "_on", "N");
            }
        }
    }

    static final class Org {
        final int id;
        int idpltf = 1;
        long tspic;
        final Map<String, String> f = new LinkedHashMap<>();
        final Set<String> preApproved = new LinkedHashSet<>();
        final List<Carpark> carparks = new ArrayList<>();

        Org(int id) {
            this.id = id;
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        double lat() {
            return Double.parseDouble(get("lat"));
        }

        double lng() {
            return Double.parseDouble(get("lng"));
        }
    }

    static final class Member {
        int uid, oid;
        boolean active, admin;
        String ounote = "", idocp = "";
    }

    static final class Carpark {
        int id, oid, radius = 250;
        String name, prices, passphrase = "", actiontype = "";
        double lat, lng, commission;
        final Map<String, Integer> stock = new LinkedHashMap<>();
    }

    static final class Place {
        int id, uid, oid;
        String type, name, address, city, postcode, country;
        double lat, lng;
        boolean readonly;
    }

    static final class Message {
        int id, oid, from, to;
        String type, text;
        long ts, readTs;
    }

    static final class Trax {
        int id, uid, oid, jid;
        String tag, pin, direction;
        boolean autoAccept;
        long created;
        int points;
        double meters;
        Double lastLat, lastLng;
    }

    static final class Journey {
        int id, uid, oid, traxId;
        String mode, direction, status = "STARTED";
        long started, ended;
        boolean valid;
        double meters;
        Double destLat, destLng;
    }

    static final class Txn {
        int id, jid, uid, traxId;
        double contribution;
        String accepted = "", status = "STARTED", connection;
        boolean paid;
        Double destLat, destLng;
    }

    static final class Ticket {
        int id, uid, ocpid;
        Integer idj, idt;
        String code, name, ts, description, type, passphrase, space;
        double amount;
    }

    static final class Entry {
        int id, uid;
        String currency, description, type;
        double amount, commission;
        long ts;
    }

    static final class Session {
        String sid;
        int uid;
        long ttl, expires;
    }

    /** One gazetteer row for the fake geocoder. */
    static final class Address {
        String street, number, city, postcode, country;
        double lat, lng;
    }

    final List<Platform> platforms = new ArrayList<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Org> orgs = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Integer, Trax> traxes = new LinkedHashMap<>();
    final Map<Integer, Journey> journeys = new LinkedHashMap<>();
    final Map<Integer, Txn> txns = new LinkedHashMap<>();
    final List<Ticket> tickets = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    final Map<String, String> lastMail = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    final Map<String, Integer> applogs = new LinkedHashMap<>();
    final Map<String, byte[]> applogFiles = new HashMap<>();
    final Map<String, Integer> sold = new HashMap<>();
    final List<Address> gazetteer = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();
    long clockOffset;

    // ---- basics ------------------------------------------------------------------------------

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    int next(String kind) {
        return counters.merge(kind, 1, Integer::sum);
    }

    static String ts(long ms) {
        return TS.format(Instant.ofEpochMilli(ms));
    }

    static String token(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    void mail(String email, String text) {
        lastMail.put(email.toLowerCase(), text);
        outbox.add(email + ": " + text);
    }

    // ---- users and sessions ------------------------------------------------------------------

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) {
            throw fail(1010, "Unknown user " + id);
        }
        return u;
    }

    User addUser(String email, String password, int idpltf) {
        if (userByEmail(email) != null) {
            throw fail(1035, "An account with this e-mail already exists");
        }
        User u = new User(next("user"));
        u.email = email.trim();
        u.password = password;
        u.idpltf = idpltf;
        u.created = now();
        u.activation = token(12);
        for (String k : USER_FIELDS) {
            u.f.put(k, "");
        }
        u.f.put("login", u.email.substring(0, Math.max(0, u.email.indexOf('@'))));
        u.f.putAll(Map.of("need", "DP", "candrive", "N", "gender", "O", "smoke", "D", "quiet", "D",
                "samegender", "D", "show_lastactive", "Y", "country", "GB", "lang", "en"));
        users.put(u.id, u);
        return u;
    }

    void setConsent(User u, String key, String val) {
        u.consents.add(key, Http.J.o("val", val, "ts", String.valueOf(now() / 1000)));
        if (key.equals("t&c") && val.equals("Y")) {
            u.tacDate = now() / 1000;
        }
    }

    String consent(User u, String key) {
        return u.consents.has(key) ? u.consents.getAsJsonObject(key).get("val").getAsString() : "";
    }

    Session openSession(User u, long ttlSeconds) {
        Session s = new Session();
        s.sid = token(16);
        s.uid = u.id;
        s.ttl = Math.max(60, ttlSeconds) * 1000;
        s.expires = now() + s.ttl;
        sessions.put(s.sid, s);
        return s;
    }

    /** The user of a live session (extending it), or null. */
    User bySid(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.expires < now()) {
            if (s != null) {
                sessions.remove(sid);
            }
            return null;
        }
        s.expires = now() + s.ttl;
        User u = users.get(s.uid);
        if (u != null) {
            u.lastActive = now();
        }
        return u;
    }

    Times times(User u, int oid, boolean create) {
        Times t = u.times.get(oid);
        if (t == null && create) {
            t = new Times(oid);
            u.times.put(oid, t);
        }
        return t;
    }

    /** The set that applies in an organisation: its own, else the user's default (oid 0). */
    Times timesFor(User u, int oid) {
        Times t = u.times.get(oid);
        return t != null ? t : u.times.get(0);
    }

    void setTimes(User u, int oid, Map<String, String> values) {
        Times t = times(u, oid, true);
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (t.v.containsKey(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                String v = e.getValue().trim();
                t.v.put(e.getKey(), v.matches("\\d{1,2}:\\d{2}") ? (v.length() == 4 ? "0" : "") + v + ":00" : v);
            }
        }
        t.updated = now();
    }

    // ---- organisations, memberships, places --------------------------------------------------

    Org org(int id) {
        Org o = orgs.get(id);
        if (o == null) {
            throw fail(1010, "Unknown organisation " + id);
        }
        return o;
    }

    Org orgBy(String key, String value) {
        for (Org o : orgs.values()) {
            if (value != null && o.get(key).equalsIgnoreCase(value.trim())) {
                return o;
            }
        }
        return null;
    }

    /** A community from name/value pairs ("name", "...", "type", "Group", ...). */
    Org addOrg(String... fields) {
        Org o = new Org(next("org"));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            o.f.put(fields[i], fields[i + 1]);
        }
        o.f.putIfAbsent("fastcode", token(3).toUpperCase());
        o.f.putIfAbsent("rcode", "R" + o.id + token(4));
        o.f.putIfAbsent("restriction", "O");
        o.f.putIfAbsent("ojson", "{\"use_fullname\":\"N\"}");
        o.f.putIfAbsent("custom_fields", "[]");
        orgs.put(o.id, o);
        return o;
    }

    Carpark addCarpark(Org o, String name, double lat, double lng, String prices, Map<String, Integer> stock) {
        Carpark c = new Carpark();
        c.id = next("carpark");
        c.oid = o.id;
        c.name = name;
        c.lat = lat;
        c.lng = lng;
        c.prices = prices;
        c.stock.putAll(stock);
        c.passphrase = token(3);
        o.carparks.add(c);
        return c;
    }

    Carpark carpark(int id) {
        for (Org o : orgs.values()) {
            for (Carpark c : o.carparks) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        throw fail(1010, "Unknown car park " + id);
    }

    Member member(int uid, int oid) {
        for (Member m : members) {
            if (m.uid == uid && m.oid == oid) {
                return m;
            }
        }
        return null;
    }

    List<Member> members(int oid, boolean activeOnly) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) {
            if (m.oid == oid && (m.active || !activeOnly)) {
                list.add(m);
            }
        }
        return list;
    }

    List<Org> orgsOf(User u, boolean active) {
        List<Org> list = new ArrayList<>();
        for (Member m : members) {
            if (m.uid == u.id && m.active == active) {
                list.add(orgs.get(m.oid));
            }
        }
        return list;
    }

    /** Joins u to o and returns the status the app shows: activated, adminApproval or domainApproval. */
    String join(User u, Org o, boolean admin) {
        Member m = member(u.id, o.id);
        if (m == null) {
            m = new Member();
            m.uid = u.id;
            m.oid = o.id;
            members.add(m);
            String domain = u.email.substring(u.email.indexOf('@') + 1);
            if (admin || o.preApproved.contains(u.email.toLowerCase())) {
                m.active = true;
            } else if (o.get("restriction").endsWith("C")) {
                m.active = false;
            } else {
                m.active = o.get("domain").isEmpty() || o.get("domain").equalsIgnoreCase(domain);
            }
            m.admin = admin;
        }
        if (m.active) {
            return "activated";
        }
        return o.get("restriction").endsWith("C") ? "adminApproval" : "domainApproval";
    }

    Place place(int uid, int oid, String type) {
        for (Place p : places) {
            if (p.uid == uid && p.oid == oid && p.type.equals(type)) {
                return p;
            }
        }
        return null;
    }

    Place setPlace(User u, Org o, String type, String address, String city, String postcode, String country,
                   double lat, double lng) {
        Place p = place(u.id, o.id, type);
        if (p == null) {
            p = new Place();
            p.id = next("place");
            p.uid = u.id;
            p.oid = o.id;
            p.type = type;
            places.add(p);
        }
        p.name = type;
        p.address = address;
        p.city = city;
        p.postcode = postcode;
        p.country = country;
        p.lat = lat;
        p.lng = lng;
        addAddress(address, city, postcode, country, lat, lng);
        return p;
    }

    /** Remembers an address for the geocoder ("12 Elm Road" is split into number and street). */
    void addAddress(String address, String city, String postcode, String country, double lat, double lng) {
        Address a = new Address();
        String addr = address == null ? "" : address.trim();
        String[] parts = addr.split(" ", 2);
        boolean numbered = parts.length == 2 && parts[0].matches("\\d+[A-Za-z]?");
        a.number = numbered ? parts[0] : "";
        a.street = numbered ? parts[1] : addr;
        a.city = city == null ? "" : city;
        a.postcode = postcode == null ? "" : postcode;
        a.country = country == null || country.isEmpty() ? "GB" : country;
        a.lat = lat;
        a.lng = lng;
        gazetteer.removeIf(g -> g.street.equalsIgnoreCase(a.street) && g.number.equals(a.number)
                && g.postcode.equalsIgnoreCase(a.postcode));
        gazetteer.add(a);
    }

    // ---- messages ----------------------------------------------------------------------------

    Message send(User from, User to, int oid, String type, String text) {
        Message m = new Message();
        m.id = next("message");
        m.oid = oid;
        m.from = from.id;
        m.to = to.id;
        m.type = type;
        m.text = text;
        m.ts = now();
        messages.add(m);
        return m;
    }

    int markRead(int from, int to) {
        int n = 0;
        for (Message m : messages) {
            if (m.from == from && m.to == to && m.readTs == 0) {
                m.readTs = now();
                n++;
            }
        }
        return n;
    }

    // ---- journeys ----------------------------------------------------------------------------

    Trax newTrax(User u, int oid, String direction) {
        Trax t = new Trax();
        t.id = next("trax");
        t.uid = u.id;
        t.oid = oid;
        t.direction = "WH".equals(direction) ? "WH" : "HW";
        t.created = now();
        t.tag = LocalDate.ofInstant(Instant.ofEpochMilli(t.created), ZoneOffset.UTC).toString().replace("-", "")
                + t.direction;
        t.pin = digits(4);
        traxes.put(t.id, t);
        return t;
    }

    /** The journey a user is running (as driver, walker or cyclist), if any. */
    Journey runningJourney(int uid) {
        for (Journey j : journeys.values()) {
            if (j.uid == uid && j.status.equals("STARTED")) {
                return j;
            }
        }
        return null;
    }

    Journey startJourney(User u, int oid, String mode, String direction, boolean autoAccept) {
        Trax t = newTrax(u, oid, direction);
        t.autoAccept = autoAccept;
        Journey j = new Journey();
        j.id = next("journey");
        j.uid = u.id;
        j.oid = oid;
        j.traxId = t.id;
        j.mode = mode;
        j.direction = t.direction;
        j.started = t.created;
        journeys.put(j.id, j);
        t.jid = j.id;
        return j;
    }

    Txn joinJourney(User passenger, Journey j, double contribution, String connection) {
        for (Txn x : txns.values()) {
            if (x.jid == j.id && x.uid == passenger.id && x.status.equals("STARTED")) {
                return x;
            }
        }
        Trax t = newTrax(passenger, j.oid, j.direction);
        t.jid = j.id;
        Txn x = new Txn();
        x.id = next("txn");
        x.jid = j.id;
        x.uid = passenger.id;
        x.traxId = t.id;
        x.contribution = contribution;
        x.connection = connection;
        x.accepted = traxes.get(j.traxId).autoAccept ? "Y" : "";
        txns.put(x.id, x);
        return x;
    }

    List<Txn> txnsOf(Journey j) {
        List<Txn> list = new ArrayList<>();
        for (Txn x : txns.values()) {
            if (x.jid == j.id) {
                list.add(x);
            }
        }
        return list;
    }

    Txn txn(int id) {
        Txn x = txns.get(id);
        if (x == null) {
            throw fail(1010, "Unknown transaction " + id);
        }
        return x;
    }

    Journey journey(int id) {
        Journey j = journeys.get(id);
        if (j == null) {
            throw fail(1010, "Unknown journey " + id);
        }
        return j;
    }

    /** Adds GPS points to a trax and to its journey's distance. */
    void addPoints(Trax t, List<double[]> points) {
        for (double[] p : points) {
            if (t.lastLat != null) {
                double m = Maps.meters(t.lastLat, t.lastLng, p[0], p[1]);
                t.meters += m;
                Journey j = journeys.get(t.jid);
                if (j != null && j.uid == t.uid) {
                    j.meters += m;
                }
            }
            t.lastLat = p[0];
            t.lastLng = p[1];
            t.points++;
        }
    }

    /**
     * Ends a journey. A normal end validates it: a car journey needs an accepted passenger, a walk
     * or ride is always valid. Accepted passengers then pay their contribution to the driver and the
     * driver of a validated home-to-work carpool gets a parking space for the day.
     */
    void endJourney(Journey j, boolean abort) {
        if (!j.status.equals("STARTED")) {
            return;
        }
        j.ended = now();
        List<Txn> passengers = txnsOf(j);
        boolean anyAccepted = passengers.stream().anyMatch(x -> x.accepted.equals("Y"));
        if (abort) {
            j.status = j.mode.equals("C") && !anyAccepted ? "ABORTED_NOT_APPROVED" : "ABORTED";
        } else {
            j.status = "ENDED";
            j.valid = !j.mode.equals("C") || anyAccepted;
        }
        if (j.meters < 1) {
            j.meters = commuteMeters(j.uid, j.oid);
        }
        Org o = orgs.get(j.oid);
        String currency = o == null ? "GBP" : o.get("currency");
        User driver = users.get(j.uid);
        for (Txn x : passengers) {
            if (x.status.equals("STARTED")) {
                x.status = abort ? "ABORTED" : "ENDED";
            }
            if (j.valid && x.accepted.equals("Y") && !x.paid && x.contribution > 0) {
                User p = users.get(x.uid);
                addEntry(p.id, currency, -x.contribution, 0, "J", "Carpool contribution to " + driver.get("login"));
                addEntry(driver.id, currency, x.contribution, 0, "J", "Carpool contribution from " + p.get("login"));
                x.paid = true;
            }
        }
        if (j.valid && j.mode.equals("C") && j.direction.equals("HW") && o != null && !o.carparks.isEmpty()) {
            Carpark c = o.carparks.get(0);
            String day = LocalDate.ofInstant(Instant.ofEpochMilli(j.ended), ZoneOffset.UTC).toString();
            if (available(c, "SPACE", day) > 0) {
                Ticket t = issueTicket(driver, c, "SPACE", "Carpool parking space", 0, day);
                t.idj = j.id;
            }
        }
    }

    void endTxn(Txn x, boolean abort) {
        if (x.status.equals("STARTED")) {
            x.status = abort ? "ABORTED" : "ENDED";
        }
    }

    /** Straight-line home to work distance for a user in an organisation (0 when unknown). */
    double commuteMeters(int uid, int oid) {
        Place home = place(uid, oid, "Home");
        Org o = orgs.get(oid);
        return home == null || o == null ? 0 : Maps.meters(home.lat, home.lng, o.lat(), o.lng());
    }

    // ---- wallet and tickets ------------------------------------------------------------------

    Entry addEntry(int uid, String currency, double amount, double commission, String type, String description) {
        Entry e = new Entry();
        e.id = next("entry");
        e.uid = uid;
        e.currency = currency;
        e.amount = round2(amount);
        e.commission = commission;
        e.type = type;
        e.description = description;
        e.ts = now();
        entries.add(e);
        return e;
    }

    double balance(int uid, String currency) {
        double b = 0;
        for (Entry e : entries) {
            if (e.uid == uid && e.currency.equals(currency)) {
                b += e.amount - e.commission;
            }
        }
        return round2(b);
    }

    int available(Carpark c, String code, String day) {
        return c.stock.getOrDefault(code, 0) - sold.getOrDefault(c.id + "|" + code + "|" + day, 0);
    }

    Ticket issueTicket(User u, Carpark c, String code, String name, double amount, String day) {
        String key = c.id + "|" + code + "|" + day;
        int n = sold.merge(key, 1, Integer::sum);
        Ticket t = new Ticket();
        t.id = next("ticket");
        t.uid = u.id;
        t.ocpid = c.id;
        t.code = code;
        t.name = name;
        t.amount = amount;
        t.ts = day + " " + ts(now()).substring(11);
        t.type = code.equals("SPACE") ? "S" : "T";
        t.description = name + " - " + c.name;
        t.passphrase = digits(6);
        t.space = code.substring(0, 1) + n;
        tickets.add(t);
        return t;
    }

    // ---- statistics --------------------------------------------------------------------------

    /** Trips, tickets and CO2 of a user in an organisation between two instants (ms). */
    Map<String, Object> stats(int uid, int oid, long from, long to) {
        int trips = 0, carpool = 0, cycle = 0, walk = 0, ticketCount = 0;
        double co2 = 0;
        for (Journey j : journeys.values()) {
            if (!j.valid || (oid != 0 && j.oid != oid) || j.ended < from || j.ended >= to) {
                continue;
            }
            List<Txn> accepted = new ArrayList<>();
            for (Txn x : txnsOf(j)) {
                if (x.accepted.equals("Y")) {
                    accepted.add(x);
                }
            }
            boolean driver = j.uid == uid;
            boolean passenger = accepted.stream().anyMatch(x -> x.uid == uid);
            if (!driver && !passenger) {
                continue;
            }
            trips++;
            double km = j.meters / 1000.0;
            if (j.mode.equals("B")) {
                cycle++;
                co2 += km * CO2_KG_PER_KM;
            } else if (j.mode.equals("W")) {
                walk++;
                co2 += km * CO2_KG_PER_KM;
            } else {
                carpool++;
                co2 += km * CO2_KG_PER_KM * (driver ? accepted.size() : 1) / 2.0;
            }
        }
        for (Ticket t : tickets) {
            long at = Instant.from(TS.parse(t.ts)).toEpochMilli();
            if (t.uid == uid && at >= from && at < to) {
                ticketCount++;
            }
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("trips", trips);
        s.put("trips_carpool", carpool);
        s.put("trips_cycle", cycle);
        s.put("trips_walk", walk);
        s.put("tickets", ticketCount);
        s.put("co2", String.format(Locale.ROOT, "%.1f", co2));
        return s;
    }

    /** 1 + the number of active members of the organisation with more trips. */
    int rank(int uid, int oid) {
        int mine = (Integer) stats(uid, oid, 0, Long.MAX_VALUE).get("trips");
        int rank = 1;
        for (Member m : members(oid, true)) {
            if (m.uid != uid && (Integer) stats(m.uid, oid, 0, Long.MAX_VALUE).get("trips") > mine) {
                rank++;
            }
        }
        return rank;
    }
}
