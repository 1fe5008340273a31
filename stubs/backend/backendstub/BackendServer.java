// Stand-in for the app's backend: a small in-memory server for tests and the start command.
// It runs on the JDK's HttpServer on 127.0.0.1 (TLS ends in FrontDoor) and computes every reply
// from what it holds.
//
// Seeded community (platform 1 "United Kingdom"; community 1 "Kennet Valley Hospital", open, GBP,
// one car park with PNR/PREMIUM tickets; community 2 "Thames Tech Park", closed, GBP):
//   alice@example.com / password1  Alice Smith, verified member of 1, Home place, 20.00 GBP topped up
//   bob@example.com   / password2  Bob Jones, verified driver (car KV19 ABC) in 1, Home place
//   admin@example.com / adminpass1 Grace Taylor, administrator of 1 and 2, Home place in both
//   carol@example.com / password3  Carol White, verified, in no community yet (joins through the app)
//   erin@example.com  / password5  Erin Brown, verified, waiting for approval in community 2
//   dan@example.com   / password4  Dan Green, e-mail not verified (login answers errc 1005)
//   zane@example.com  / password6  Zane Naidoo, verified member of 3 "Sandton Office Park" (ZAR) on
//                                  platform 2 "South Africa", where the app offers Vodacom
// Everyone but Dan has accepted the T&C; members have complete travel times, messages and two
// past carpools (Bob driving Alice). Errors: HTTP 400 {"rc":"error","errc":N,...}; a missing or
// expired session is HTTP 401 with errc 1003. A wrong password is errc 1038 (attempts left in
// placeholder_value), the 5th in a row locks for 15 minutes (1040), a 3rd lock needs a reset (1039).
// Platform 1's url is this server's HTTPS host:port, where the app moves after a log-in; without a
// key store it names the HTTP port instead, which the app's "https://" switch cannot reach.
// Google stand-ins: StaticConstants.geoCoderAPIUrl = <base>/maps/api/geocode/ and directionAPIUrl =
// <base>/maps/api/directions/. Dev hijack: GET /api/user/{uid or e-mail}?hijack=1 (any session; the session then acts as that user).
package backendstub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    public static final String ALICE_EMAIL = "alice@example.com";
    public static final String ALICE_PASSWORD = "password1";
    public static final String BOB_EMAIL = "bob@example.com";
    public static final String BOB_PASSWORD = "password2";
    public static final String CAROL_EMAIL = "carol@example.com";
    public static final String CAROL_PASSWORD = "password3";
    public static final String UNVERIFIED_EMAIL = "dan@example.com";
    public static final String UNVERIFIED_PASSWORD = "password4";
    public static final String PENDING_EMAIL = "erin@example.com";
    public static final String PENDING_PASSWORD = "password5";
    public static final String ADMIN_EMAIL = "admin@example.com";
    public static final String ADMIN_PASSWORD = "adminpass1";
    public static final String ZA_EMAIL = "zane@example.com";
    public static final String ZA_PASSWORD = "password6";
    public static final int ERRC_SESSION_EXPIRED = 1003;
    public static final int ERRC_WRONG_PASSWORD = 1038;

    private final Store store = new Store();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final List<FrontDoor> doors = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String httpUrl;
    private String httpsUrl;

    private BackendServer() {
    }

    /**
     * Starts HTTP (and HTTPS when javax.net.ssl.trustStore names a PKCS12 key store) on 127.0.0.1.
     * Both ports lead, through a {@link FrontDoor}, to one JDK HttpServer and one store.
     */
    public static BackendServer start() throws Exception {
        BackendServer s = new BackendServer();
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        s.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        s.server.createContext("/", new Router(s.store));
        s.server.setExecutor(s.executor);
        s.server.start();
        int inner = s.server.getAddress().getPort();
        FrontDoor http = new FrontDoor(new ServerSocket(0, 50, loopback), inner, false, s.executor);
        s.doors.add(http);
        s.httpUrl = "http://127.0.0.1:" + http.port();
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        if (keyStore != null && new File(keyStore).isFile()) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            FrontDoor https = new FrontDoor(ssl.getServerSocketFactory().createServerSocket(0, 50, loopback), inner,
                    true, s.executor);
            s.doors.add(https);
            s.httpsUrl = "https://127.0.0.1:" + https.port();
        }
        s.seed();
        return s;
    }

    public String httpUrl() {
        return httpUrl;
    }

    /** The HTTPS base, or null when no key store was configured. */
    public String httpsUrl() {
        return httpsUrl;
    }

    public void stop() {
        for (FrontDoor door : doors) {
            try {
                door.close();
            } catch (IOException e) {
                // already closed
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Seeded e-mail addresses and their passwords. */
    public Map<String, String> users() {
        return new LinkedHashMap<>(users);
    }

    /** The last link "mailed" to an address (activation, password reset or message), or null. */
    public String lastMail(String email) {
        synchronized (store) {
            return store.lastMail.get(email.toLowerCase());
        }
    }

    /** The mails sent to support so far (cash-out requests and the like), oldest first. */
    public List<String> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    public String lastResetToken(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : u.resetToken;
        }
    }

    public String lastActivationCode(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : u.activation;
        }
    }

    /** One seeded user messages another in their first shared community, as POST /api/message/ stores it. */
    public int sendMessage(String fromEmail, String toEmail, String text) {
        synchronized (store) {
            Store.User from = store.userByEmail(fromEmail);
            Store.User to = store.userByEmail(toEmail);
            List<Store.Org> shared = store.orgsOf(from, true);
            shared.retainAll(store.orgsOf(to, true));
            return store.send(from, to, shared.isEmpty() ? 0 : shared.get(0).id, "U", text).id;
        }
    }

    /** The texts of the messages a user has received ("type: text"), oldest first. */
    public List<String> inbox(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            List<String> texts = new ArrayList<>();
            for (Store.Message m : store.messages) {
                if (u != null && m.to == u.id) {
                    texts.add(m.type + ": " + m.text);
                }
            }
            return texts;
        }
    }

    /** What the last device registration of a user sent (regid, deviceid, status flags), by name. */
    public Map<String, String> deviceOf(String email) {
        synchronized (store) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : new LinkedHashMap<>(u.device);
        }
    }

    /** Uploaded app logs, "e-mail#n" (or "noUser#n") to their size in bytes. */
    public Map<String, Integer> appLogs() {
        synchronized (store) {
            return new LinkedHashMap<>(store.applogs);
        }
    }

    /** The entry names of an uploaded app log archive (a zip), or null when it is no zip. */
    public List<String> appLogEntries(String key) {
        byte[] data;
        synchronized (store) {
            data = store.applogFiles.get(key);
        }
        List<String> names = new ArrayList<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return names;
    }

    /** How many GPS points the stand-in holds for a trax, or -1 for an unknown trax. */
    public int traxPoints(int traxId) {
        synchronized (store) {
            Store.Trax t = store.traxes.get(traxId);
            return t == null ? -1 : t.points;
        }
    }

    /** Moves the server's clock forward (sessions, lock-outs, resend cool-down, activity ages). */
    public void advanceClock(long millis) {
        synchronized (store) {
            store.clockOffset += millis;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start();
        System.out.println("Backend stand-in running");
        System.out.println("  http:  " + s.httpUrl());
        System.out.println("  https: " + (s.httpsUrl() == null ? "(off: set javax.net.ssl.trustStore)" : s.httpsUrl()));
        s.users().forEach((email, password) -> System.out.println("  " + email + " / " + password));
        Thread.currentThread().join();
    }

    // ---- seed ----------------------------------------------------------------------------------

    private void seed() {
        synchronized (store) {
            hoursAgo(24 * 30);
            platform(1, "United Kingdom", "UK", "GB", (httpsUrl != null ? httpsUrl : httpUrl).replaceFirst("^https?://", ""));

            Store.Org kennet = store.addOrg("name", "Kennet Valley Hospital", "type", "Group", "currency", "GBP",
                    "fastcode", "KENNET", "rcode", "RKVH01", "address1", "London Road", "city", "Reading",
                    "postcode", "RG1 9ZZ", "country", "GB", "lat", "51.4497", "lng", "-0.9587",
                    "email", "travel@kennetvalley.example", "phone", "0118 496 0000", "note", "Staff car sharing",
                    "gDesc", "Car sharing for hospital staff. Shifts start at 07:00, 15:00 and 23:00.",
                    "uIdentifier", "KVH-STAFF",
                    "custom_fields", "[{\"name\":\"staff_number\",\"label\":\"Staff number\","
                            + "\"localization_key\":\"custom_staff_number\",\"type\":\"text_field\","
                            + "\"localization\":{\"en\":\"Staff number\"},\"validation\":[{\"reg_ex\":\"^[0-9]*$\","
                            + "\"error_localization_key\":\"custom_staff_number_error\","
                            + "\"error_localization\":{\"en\":\"Digits only\"}}]}]");
            store.addCarpark(kennet, "Staff car park", 51.4501, -0.9575,
                    "[{\"amount\":2.5,\"code\":\"PNR\",\"name\":\"Day\"},"
                            + "{\"amount\":30.0,\"code\":\"PREMIUM\",\"name\":\"Monthly permit\"}]",
                    Map.of("PNR", 20, "PREMIUM", 5, "SPACE", 10));
            Store.Org thames = store.addOrg("name", "Thames Tech Park", "type", "Group", "currency", "GBP",
                    "fastcode", "THAMES", "rcode", "RTTP02", "address1", "Island Road", "city", "Reading",
                    "postcode", "RG2 9ZH", "country", "GB", "lat", "51.4186", "lng", "-0.9640",
                    "domain", "thamestech.example", "restriction", "C");
            store.addCarpark(thames, "Visitor car park", 51.4190, -0.9632,
                    "[{\"amount\":3.0,\"code\":\"PARK\",\"name\":\"Day\"}]", Map.of("PARK", 15, "SPACE", 5));

            store.addAddress("London Road", "Reading", "RG1 9ZZ", "GB", 51.4497, -0.9587);
            store.addAddress("Island Road", "Reading", "RG2 9ZH", "GB", 51.4186, -0.9640);
            store.addAddress("8 Mill Lane", "Wokingham", "RG40 9ZD", "GB", 51.4112, -0.8339);
            store.addAddress("", "Bracknell", "RG12 9ZG", "GB", 51.4154, -0.7536);

            Store.User alice = person(ALICE_EMAIL, ALICE_PASSWORD, "Alice", "Smith", true);
            Store.User bob = person(BOB_EMAIL, BOB_PASSWORD, "Bob", "Jones", true);
            Store.User grace = person(ADMIN_EMAIL, ADMIN_PASSWORD, "Grace", "Taylor", true);
            Store.User carol = person(CAROL_EMAIL, CAROL_PASSWORD, "Carol", "White", true);
            Store.User erin = person(PENDING_EMAIL, PENDING_PASSWORD, "Erin", "Brown", true);
            person(UNVERIFIED_EMAIL, UNVERIFIED_PASSWORD, "Dan", "Green", false);
            bob.f.putAll(Map.of("candrive", "Y", "vrm", "KV19 ABC", "gender", "M", "smoke", "N", "quiet", "Y"));
            alice.f.putAll(Map.of("gender", "F", "phone", "07700 900123", "samegender", "N"));
            carol.f.put("city", "Wokingham");

            store.join(alice, kennet, false);
            store.join(bob, kennet, false);
            store.join(grace, kennet, true);
            store.join(grace, thames, true);
            store.join(erin, thames, false);
            store.setPlace(alice, kennet, "Home", "12 Elm Road", "Reading", "RG6 9ZA", "GB", 51.4392, -0.9421);
            store.setPlace(bob, kennet, "Home", "4 Oak Close", "Earley", "RG6 9ZB", "GB", 51.4331, -0.9268);
            store.setPlace(grace, kennet, "Home", "27 Castle Hill", "Reading", "RG1 9ZC", "GB", 51.4519, -0.9779);
            store.setPlace(grace, thames, "Home", "27 Castle Hill", "Reading", "RG1 9ZC", "GB", 51.4519, -0.9779);
            week(alice, "07:30:00", "16:00:00", true);
            week(bob, "07:30:00", "16:30:00", true);
            week(grace, "07:45:00", "16:15:00", false);
            store.addEntry(alice.id, "GBP", 20.0, 0, "P", "Wallet top-up");
            store.addEntry(bob.id, "GBP", 5.0, 0, "P", "Wallet top-up");
            store.addEntry(grace.id, "GBP", 10.0, 0, "P", "Wallet top-up");

            hoursAgo(72);
            store.send(grace, alice, kennet.id, "A", "Welcome to the Kennet Valley car-sharing scheme!");
            store.send(grace, bob, kennet.id, "A", "Welcome to the Kennet Valley car-sharing scheme!");
            hoursAgo(50);
            store.send(bob, alice, kennet.id, "U", "Hi Alice, I pass Elm Road at 07:10 most mornings. Want a lift?");
            hoursAgo(49.5);
            store.send(alice, bob, kennet.id, "U", "Yes please, from Monday!");
            hoursAgo(49);
            store.markRead(alice.id, bob.id);
            store.markRead(grace.id, bob.id);
            store.send(bob, alice, kennet.id, "U", "Great, see you at 07:10.");

            List<double[]> route = List.of(new double[]{51.4331, -0.9268}, new double[]{51.4392, -0.9421},
                    new double[]{51.4497, -0.9587});
            for (String direction : new String[]{"HW", "WH"}) {
                hoursAgo(direction.equals("HW") ? 25 : 16);
                Store.Journey j = store.startJourney(bob, kennet.id, "C", direction, true);
                store.joinJourney(alice, j, 1.5, "QR");
                List<double[]> points = new ArrayList<>(route);
                if (direction.equals("WH")) {
                    Collections.reverse(points);
                }
                store.addPoints(store.traxes.get(j.traxId), points);
                hoursAgo(direction.equals("HW") ? 24.6 : 15.6);
                store.endJourney(j, false);
            }
            seedSouthAfrica();
            hoursAgo(2);
            bob.lastActive = store.now();
            grace.lastActive = store.now();
            hoursAgo(0);
        }
    }

    /** Platform 2 "South Africa" (Vodacom pays contributions there), one community and one member. */
    private void seedSouthAfrica() {
        Store.Platform za = platform(2, "South Africa", "ZA", "ZA", store.platforms.get(0).url);
        Store.Org sandton = store.addOrg("name", "Sandton Office Park", "type", "Group", "currency", "ZAR",
                "fastcode", "SANDTON", "rcode", "RSOP03", "address1", "Rivonia Road", "city", "Johannesburg",
                "postcode", "2196", "country", "ZA", "lat", "-26.1076", "lng", "28.0567");
        sandton.idpltf = za.pid;
        Store.User zane = person(ZA_EMAIL, ZA_PASSWORD, "Zane", "Naidoo", true);
        zane.idpltf = za.pid;
        zane.f.put("country", "ZA");
        store.join(zane, sandton, false);
    }

    /** Adds a production Faxi platform in English, served from url (host:port). */
    private Store.Platform platform(int pid, String name, String sname, String country, String url) {
        Store.Platform p = new Store.Platform();
        p.pid = pid;
        p.name = name;
        p.sname = sname;
        p.deflang = "en";
        p.country = country;
        p.service = "Faxi";
        p.state = "prod";
        p.url = url;
        p.ts = store.now();
        store.platforms.add(p);
        return p;
    }

    /** Sets the store's clock to a time in the past, so seeded history has realistic timestamps. */
    private void hoursAgo(double hours) {
        store.clockOffset = -(long) (hours * 3_600_000L);
    }

    private Store.User person(String email, String password, String first, String last, boolean verified) {
        Store.User u = store.addUser(email, password, 1);
        u.f.put("firstname", first);
        u.f.put("name", last);
        u.f.put("login", first.toLowerCase());
        if (verified) {
            u.emailv = "Y";
            store.setConsent(u, "t&c", "Y");
            store.setConsent(u, "prp", "Y");
            store.setConsent(u, "per", "Y");
        }
        users.put(email, password);
        return u;
    }

    private void week(Store.User u, String leave, String back, boolean weekends) {
        Map<String, String> v = new LinkedHashMap<>();
        for (int i = 0; i < Store.DAYS.length; i++) {
            v.put(Store.DAYS[i] + "_leave", leave);
            v.put(Store.DAYS[i] + "_return", back);
            v.put(Store.DAYS[i] + "_on", i < 5 || weekends ? "Y" : "N");
        }
        store.setTimes(u, 0, v);
    }
}
