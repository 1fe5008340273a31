// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// tickets and car park stock, the wallet (ledger, balance, top-up options), mails to support,
// app log uploads and the Vodacom merchant credentials.
package backendstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;
import backendstub.Store.Carpark;
import backendstub.Store.Entry;
import backendstub.Store.Org;
import backendstub.Store.Ticket;
import backendstub.Store.User;

import static backendstub.Http.fail;

final class WalletApi extends Router.Api {
    private static final int PAGE = 20;
    private static final int[] TOP_UPS = {10, 20, 50};
    private static final String[] VODACOM_KEYS = {"vodacom_supplier_id", "vodacom_username", "vodacom_password",
            "vodacom_encryption_key"};

    WalletApi(Store store, Views views) {
        super(store, views);
    }

    @Override
    Res handle(Req r) {
        String area = r.seg(1);
        boolean get = r.method.equals("GET");
        switch (area) {
            case "user":
                return paymentFees(r, self(r, r.seg(2)));
            case "organisation":
                return get && "count".equals(r.seg(5)) ? stockCount(r) : null;
            case "ticket":
                return get ? tickets(r) : null;
            case "accountentry":
                return get ? ledger(r) : buy(r);
            case "tool":
                return "applogs".equals(r.seg(2)) ? appLogs(r) : "sendnoreply".equals(r.seg(2)) ? mailSupport(r) : null;
            case "vodacom":
                return "authenticate".equals(r.seg(2)) ? vodacomCheck(r) : "credentials".equals(r.seg(2))
                        ? vodacomCredentials(r, get) : null;
            default:
                return null;
        }
    }

    private User owner(Req r) {
        User me = me(r);
        if (r.has("uid") && !r.p("uid").equals(String.valueOf(me.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        return me;
    }

    private static String today(Store store) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(store.now()), ZoneOffset.UTC).toString();
    }

    // ---- tickets -----------------------------------------------------------------------------

    private Res tickets(Req r) {
        User me = owner(r);
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : store.tickets) {
            if (t.uid == me.id) {
                mine.add(0, t);
            }
        }
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(mine.size(), offset + PAGE); i++) {
            Ticket t = mine.get(i);
            page.add(J.o("id", t.id, "ts", t.ts, "id_ocp", t.ocpid, "code", t.code, "name", t.name, "idj", t.idj,
                    "idt", t.idt, "description", t.description, "type", t.type, "user", me.get("login"),
                    "amount", t.amount, "passphrase", t.passphrase, "ocps_name", t.space));
        }
        return Res.ok(J.o("tickets", page));
    }

    /** What is left today of a ticket code in a car park. */
    private Res stockCount(Req r) {
        me(r);
        Carpark c = store.carpark(AccountApi.parseId(r.seg(4)));
        if (c.oid != AccountApi.parseId(r.seg(2))) {
            throw fail(1010, "Unknown car park");
        }
        return Res.ok(J.o("count", Math.max(0, store.available(c, r.need("code"), today(store)))));
    }

    /** A ticket for a day, paid from the wallet; refused when sold out or the balance is short. */
    private Res buy(Req r) {
        User me = owner(r);
        Carpark c = store.carpark(AccountApi.parseId(r.need("idocp")));
        String code = r.need("code");
        JsonObject price = null;
        for (JsonElement el : JsonParser.parseString(c.prices).getAsJsonArray()) {
            if (el.getAsJsonObject().get("code").getAsString().equals(code)) {
                price = el.getAsJsonObject();
            }
        }
        if (price == null) {
            throw fail(1010, "This car park does not sell " + code);
        }
        String day = parseDay(r.p("date", ""));
        if (day.compareTo(today(store)) < 0) {
            throw fail(1006, "The date is in the past");
        }
        if (store.available(c, code, day) <= 0) {
            throw fail(1051, "No tickets left for this day");
        }
        String currency = store.org(c.oid).get("currency");
        double amount = price.get("amount").getAsDouble();
        if (store.balance(me.id, currency) < amount) {
            throw fail(1050, "The wallet balance is too low for this ticket");
        }
        String name = price.get("name").getAsString();
        Ticket t = store.issueTicket(me, c, code, name, amount, day);
        Entry e = store.addEntry(me.id, currency, -amount, 0, "T", name + " ticket, " + c.name + ", " + day);
        t.idt = e.id;
        return Res.ok(J.o("id", t.id, "passphrase", t.passphrase, "ts", t.ts,
                "space", J.o("ocps_name", t.space).toString(), "balance", store.balance(me.id, currency)));
    }

    private static String parseDay(String date) {
        for (String pattern : new String[]{"dd.MM.yyyy", "yyyy-MM-dd", "d.M.yyyy"}) {
            try {
                return LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern(pattern)).toString();
            } catch (DateTimeParseException e) {
                // try the next pattern
            }
        }
        throw fail(1006, "Unreadable date " + date);
    }

    // ---- wallet ------------------------------------------------------------------------------

    private Res ledger(Req r) {
        User me = owner(r);
        String currency = r.p("currency", "GBP");
        List<Entry> mine = new ArrayList<>();
        for (Entry e : store.entries) {
            if (e.uid == me.id && e.currency.equals(currency)) {
                mine.add(0, e);
            }
        }
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(mine.size(), offset + PAGE); i++) {
            Entry e = mine.get(i);
            page.add(J.o("id", e.id, "commission", e.commission, "user", me.get("login"), "ts", Store.ts(e.ts),
                    "description", e.description, "type", e.type, "amount", e.amount));
        }
        return Res.ok(J.o("accountentries", page, "balance", store.balance(me.id, currency)));
    }

    /** The balance and the top-up choices, each signed for the payment pages. */
    private Res paymentFees(Req r, User me) {
        Org o = store.org(r.i("oid", 0));
        String currency = o.get("currency");
        JsonObject epdq = new JsonObject();
        List<Object> paypal = new ArrayList<>();
        for (int amount : TOP_UPS) {
            String orderId = "F" + me.id + "-" + store.now() / 1000 + "-" + amount;
            String complus = me.id + "-" + o.id;
            String sign = sha1("AMOUNT=" + amount * 100 + "CURRENCY=" + currency + "ORDERID=" + orderId
                    + "COMPLUS=" + complus);
            epdq.addProperty(String.valueOf(amount), sign + "|" + orderId + "|" + complus);
            paypal.add(J.o("amount", amount, "fee", Store.round2(amount * 0.034 + 0.20), "key",
                    "PP-" + currency + "-" + amount));
        }
        return Res.ok(J.o("balance", store.balance(me.id, currency), "currency", currency, "epdq", epdq,
                "paypal", paypal));
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Res mailSupport(Req r) {
        User me = me(r);
        store.outbox.add("support <- " + me.email + " [" + r.p("what", "") + "] " + r.need("subject") + ": "
                + r.p("message", ""));
        return Res.ok(J.o());
    }

    private Res appLogs(Req r) {
        byte[] data = r.files.get("file");
        if (data == null) {
            throw fail(1006, "Expected a file part");
        }
        User me = store.bySid(r.sid);
        String key = (me == null ? "noUser" : me.email) + "#" + (store.applogs.size() + 1);
        store.applogs.put(key, data.length);
        store.applogFiles.put(key, data);
        return Res.ok(J.o("size", data.length));
    }

    // ---- Vodacom merchant link ---------------------------------------------------------------

    private Res vodacomCredentials(Req r, boolean get) {
        User me = me(r);
        if (get) {
            return Res.ok(me.vodacom.isEmpty() ? J.o() : J.o("vodacom", J.el(me.vodacom)));
        }
        for (String k : VODACOM_KEYS) {
            me.vodacom.put(k, r.need(k));
        }
        return Res.ok(J.o());
    }

    /** The plain credentials must look like Vodacom's (numeric supplier id, 6+ char password, key). */
    private Res vodacomCheck(Req r) {
        me(r);
        if (!r.p("vodacom_supplier_id", "").matches("\\d{4,}") || !r.has("vodacom_username")
                || r.p("vodacom_password", "").length() < 6 || r.p("vodacom_encryption_key", "").length() < 8) {
            throw fail(1060, "The Vodacom credentials were not accepted");
        }
        return Res.ok(J.o());
    }
}
