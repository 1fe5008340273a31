// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// journeys: driver trax, passenger/walker/cyclist journeys, GPS uploads, passenger approval,
// stop/abort/destination, proof of carpooling (pocs) and the journey history.
package backendstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;
import backendstub.Store.Journey;
import backendstub.Store.Org;
import backendstub.Store.Ticket;
import backendstub.Store.Trax;
import backendstub.Store.Txn;
import backendstub.Store.User;

import static backendstub.Http.fail;

final class JourneyApi extends Router.Api {
    JourneyApi(Store store, Views views) {
        super(store, views);
    }

    @Override
    Res handle(Req r) {
        String area = r.seg(1);
        String id = r.seg(2);
        String action = r.seg(3);
        boolean get = r.method.equals("GET");
        switch (area) {
            case "trax":
                return id == null ? (get ? null : startDriver(r)) : uploadTrax(r, AccountApi.parseId(id));
            case "journey":
                Journey j = store.journey(AccountApi.parseId(id));
                if ("pocs".equals(action)) {
                    return Res.ok(pocs(j, me(r)));
                }
                return "stop".equals(action) ? stop(r, j) : "destination".equals(action) ? destination(r, j) : null;
            case "transaction":
                Txn x = store.txn(AccountApi.parseId(id));
                if (x.uid != me(r).id) {
                    throw fail(1004, "Not your transaction");
                }
                if ("destination".equals(action)) {
                    x.destLat = r.d("dest_lat", 0);
                    x.destLng = r.d("dest_lng", 0);
                } else if ("stop".equals(action)) {
                    store.endTxn(x, false);
                } else {
                    return null;
                }
                return Res.ok(J.o("status", x.status));
            default:
                break;
        }
        // /api/user/{uid}/journey[/history | /{jid}/{approve|decline|remove|stop}]
        String next = r.seg(4);
        if (next == null) {
            return get ? journeyOfTrax(r) : startJourney(r, self(r, id));
        } else if (next.equals("history")) {
            return history(r, self(r, id));
        }
        return passengerAction(r, self(r, id), store.journey(AccountApi.parseId(next)), r.seg(5));
    }

    private Res startDriver(Req r) {
        User me = me(r);
        if (r.has("uid") && !r.p("uid").equals(String.valueOf(me.id))) {
            throw fail(1004, "Not allowed for this user");
        }
        int oid = r.i("oid", 0);
        memberOf(me, oid, false);
        Journey j = store.runningJourney(me.id);
        boolean duplicate = j != null && j.mode.equals("C");
        if (!duplicate) {
            if (j != null) {
                store.endJourney(j, true);
            }
            j = store.startJourney(me, oid, "C", r.p("direction", "HW"), "y".equalsIgnoreCase(r.p("auto_accept")));
        }
        Trax t = store.traxes.get(j.traxId);
        return Res.ok(J.o("id", t.id, "tag", t.tag, "duplicate", duplicate ? "Y" : "N", "pin", t.pin,
                "current_ts", store.now() / 1000.0, "trax_created_at", t.created / 1000.0, "radius", radius(oid),
                "id_journey", j.id));
    }

    /** With driver_id the user rides in that driver's running journey, else walks (W) or cycles (B). */
    private Res startJourney(Req r, User me) {
        int oid = r.i("oid", 0);
        memberOf(me, oid, false);
        if (r.has("driver_id")) {
            User driver = store.user(AccountApi.parseId(r.p("driver_id")));
            Journey j = store.runningJourney(driver.id);
            if (j == null || !j.mode.equals("C") || (r.has("tag") && !store.traxes.get(j.traxId).tag.equals(r.p("tag")))) {
                throw fail(1070, "The driver has no journey running");
            }
            double contribution = r.d("contribution", 0);
            Txn x = store.joinJourney(me, j, contribution, r.p("connection_type", "BLE"));
            Trax t = store.traxes.get(x.traxId);
            String currency = store.org(j.oid).get("currency");
            return Res.ok(J.o("id_trax", t.id, "id_journey", j.id, "id_transaction", x.id,
                    "pin", store.traxes.get(j.traxId).pin, "current_ts", store.now() / 1000.0,
                    "trax_created_at", t.created / 1000.0, "radius", radius(j.oid),
                    "canpay", store.balance(me.id, currency) >= contribution ? "Y" : "N",
                    "passenger_accepted", x.accepted));
        }
        String mode = r.p("transport_mode", "W");
        if (!mode.equals("W") && !mode.equals("B")) {
            throw fail(1006, "transport_mode must be W or B");
        }
        Journey j = store.runningJourney(me.id);
        if (j == null || !j.mode.equals(mode)) {
            if (j != null) {
                store.endJourney(j, true);
            }
            j = store.startJourney(me, oid, mode, r.p("direction", "HW"), false);
        }
        Trax t = store.traxes.get(j.traxId);
        return Res.ok(J.o("id_journey", j.id, "id_trax", t.id, "trax_created_at", t.created / 1000.0,
                "current_ts", store.now() / 1000.0, "radius", radius(oid)));
    }

    private int radius(int oid) {
        Org o = store.orgs.get(oid);
        return o == null || o.carparks.isEmpty() ? 250 : o.carparks.get(0).radius;
    }

    /** The data parameter is {"trax":[{lat,lng,...}]}; the reply names the journey and any proof so far. */
    private Res uploadTrax(Req r, int traxId) {
        User me = me(r);
        Trax t = store.traxes.get(traxId);
        if (t == null || t.uid != me.id) {
            throw fail(1010, "Unknown trax " + traxId);
        }
        List<double[]> points = new ArrayList<>();
        if (r.has("data")) {
            JsonObject data = JsonParser.parseString(r.p("data")).getAsJsonObject();
            if (data.has("trax")) {
                for (JsonElement el : data.getAsJsonArray("trax")) {
                    JsonObject p = el.getAsJsonObject();
                    if (p.has("lat") && p.has("lng")) {
                        points.add(new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()});
                    }
                }
            }
        }
        store.addPoints(t, points);
        JsonObject o = t.jid == 0 ? J.o() : pocs(store.journey(t.jid), me);
        o.addProperty("id_journey", String.valueOf(t.jid));
        o.addProperty("points", t.points);
        return Res.ok(o);
    }

    /** The journey a trax belongs to (0 when none). */
    private Res journeyOfTrax(Req r) {
        me(r);
        Trax t = store.traxes.get(r.i("trax_id", 0));
        return Res.ok(J.o("id_journey", t == null ? 0 : t.jid));
    }

    private Res passengerAction(Req r, User me, Journey j, String action) {
        if ("stop".equals(action)) {
            if (j.uid == me.id) {
                store.endJourney(j, true);
            } else {
                store.endTxn(myTxn(j, me), true);
            }
            return Res.ok(J.o("status", j.status));
        }
        if (j.uid != me.id) {
            throw fail(1004, "Only the driver can do this");
        }
        int passenger = AccountApi.parseId(r.need("passenger_id"));
        for (Txn x : store.txnsOf(j)) {
            if (x.uid == passenger) {
                if ("approve".equals(action) || "decline".equals(action)) {
                    x.accepted = "approve".equals(action) ? "Y" : "N";
                } else if ("remove".equals(action)) {
                    x.accepted = "R";
                    store.endTxn(x, true);
                } else {
                    return null;
                }
                return Res.ok(J.o("passenger_accepted", x.accepted));
            }
        }
        throw fail(1010, "This passenger is not in the journey");
    }

    private Txn myTxn(Journey j, User me) {
        for (Txn x : store.txnsOf(j)) {
            if (x.uid == me.id) {
                return x;
            }
        }
        throw fail(1004, "Not your journey");
    }

    /** The owner ends the journey (validating it); a passenger ends their own ride. */
    private Res stop(Req r, Journey j) {
        User me = me(r);
        if (j.uid == me.id) {
            store.endJourney(j, false);
        } else {
            store.endTxn(myTxn(j, me), false);
        }
        JsonObject o = pocs(j, me);
        o.addProperty("status", j.status);
        return Res.ok(o);
    }

    private Res destination(Req r, Journey j) {
        if (j.uid != me(r).id) {
            throw fail(1004, "Not your journey");
        }
        j.destLat = r.d("dest_lat", 0);
        j.destLng = r.d("dest_lng", 0);
        return Res.ok(J.o("status", j.status));
    }

    /** The proof of a journey for one of its people: pocs/poc/pow, rank, trips and any parking space. */
    private JsonObject pocs(Journey j, User u) {
        boolean mine = j.uid == u.id || store.txnsOf(j).stream().anyMatch(x -> x.uid == u.id && x.accepted.equals("Y"));
        boolean valid = mine && j.valid && j.status.equals("ENDED");
        JsonObject o = J.o("pocs", valid ? String.valueOf(j.id) : null, "poc", valid && j.mode.equals("C") ? "Y" : null,
                "pow", valid && !j.mode.equals("C") ? "Y" : null);
        if (valid) {
            o.addProperty("rank", String.valueOf(store.rank(u.id, j.oid)));
            o.addProperty("trips", String.valueOf(store.stats(u.id, j.oid, 0, Long.MAX_VALUE).get("trips")));
            for (Ticket t : store.tickets) {
                if (t.uid == u.id && t.idj != null && t.idj == j.id) {
                    o.addProperty("ocps_name", t.space);
                    o.addProperty("passphrase", t.passphrase);
                    o.addProperty("ocpid", String.valueOf(t.ocpid));
                }
            }
        }
        return o;
    }

    /** Journeys the user drove, walked, cycled or rode in (accepted), newest first. */
    private Res history(Req r, User me) {
        int oid = r.i("oid", 0);
        boolean proofOnly = "1".equals(r.p("show_pocs_only"));
        List<Journey> list = new ArrayList<>();
        for (Journey j : store.journeys.values()) {
            boolean mine = j.uid == me.id
                    || store.txnsOf(j).stream().anyMatch(x -> x.uid == me.id && x.accepted.equals("Y"));
            if (mine && (oid == 0 || j.oid == oid) && (!proofOnly || j.valid)) {
                list.add(j);
            }
        }
        list.sort(Comparator.comparingLong((Journey j) -> j.started).thenComparingInt(j -> j.id).reversed());
        int offset = r.i("offset", 0);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + r.i("count", 50)); i++) {
            page.add(historyItem(list.get(i)));
        }
        return Res.ok(J.o("history", page, "count", page.size()));
    }

    private JsonObject historyItem(Journey j) {
        User driver = store.users.get(j.uid);
        List<Object> passengers = new ArrayList<>();
        double total = 0;
        boolean paid = true;
        for (Txn x : store.txnsOf(j)) {
            User p = store.users.get(x.uid);
            if (x.accepted.equals("Y")) {
                total += x.contribution;
                paid &= x.paid || x.contribution == 0;
            }
            passengers.add(J.o("id_passenger", p.id, "passenger_accepted", x.accepted, "passenger_name", p.get("login"),
                    "passenger_firstname", p.get("firstname"), "passenger_lastname", p.get("name"),
                    "passenger_contribution", Store.money(x.contribution), "passenger_paid", x.paid ? "Y" : "N",
                    "passenger_tspic", p.tspic));
        }
        return J.o("id_journey", j.id, "id_organisation", j.oid, "id_driver", driver.id,
                "driver_name", driver.get("login"), "driver_firstname", driver.get("firstname"),
                "driver_lastname", driver.get("name"), "driver_tspic", driver.tspic, "journey_ts", Store.ts(j.started),
                "status", j.status, "direction", j.direction, "transport_mode", j.mode,
                "total_contribution", Store.money(total), "paid", paid ? "Y" : "N",
                "distance", Math.round(j.meters), "passengers", passengers);
    }
}
