// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// the JSON shapes the app decodes (User, Organisation, Carpark, Place, Home, TravelTimes).
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backendstub.Http.J;
import backendstub.Store.Carpark;
import backendstub.Store.Member;
import backendstub.Store.Org;
import backendstub.Store.Place;
import backendstub.Store.Times;
import backendstub.Store.User;

final class Views {
    private final Store store;

    Views(Store store) {
        this.store = store;
    }

    /** The User object of the log-in and the user data: profile, memberships, places, homes, car parks, times. */
    JsonObject user(User u) {
        JsonObject o = J.o("id", String.valueOf(u.id), "email", u.email, "emailv", u.emailv);
        for (Map.Entry<String, String> e : u.f.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        List<Org> active = store.orgsOf(u, true);
        String currency = active.isEmpty() ? "GBP" : active.get(0).get("currency");
        o.addProperty("balance", store.balance(u.id, currency));
        o.addProperty("tspic", u.tspic);
        o.addProperty("tscarpic", u.tscarpic);
        o.addProperty("idpltf", u.idpltf);
        o.addProperty("tac_date", u.tacDate);
        o.addProperty("consent", store.consent(u, "t&c"));
        o.addProperty("consent_det", J.o("keys", u.consents).toString());
        o.addProperty("custom_fields", u.custom.toString());
        o.addProperty("platform_custom_fields", "");
        o.addProperty("platform_consents", platformConsents().toString());
        if (u.lat != null) {
            o.addProperty("lat", u.lat);
            o.addProperty("lng", u.lng);
        }
        JsonArray orgs = new JsonArray();
        JsonArray places = new JsonArray();
        JsonArray homes = new JsonArray();
        JsonArray carparks = new JsonArray();
        for (Org org : active) {
            orgs.add(org(org, u));
            places.add(J.o("ido", org.id, "type", org.get("type"), "name", org.get("name"),
                    "address", org.get("address1"), "city", org.get("city"), "postcode", org.get("postcode"),
                    "country", org.get("country"), "lat", org.lat(), "lng", org.lng(), "readonly", "Y"));
            for (Carpark c : org.carparks) {
                carparks.add(carpark(c));
            }
            for (Member m : store.members(org.id, true)) {
                Place home = store.place(m.uid, org.id, "Home");
                if (m.uid != u.id && home != null) {
                    homes.add(home(store.users.get(m.uid), home));
                }
            }
        }
        for (Place p : store.places) {
            if (p.uid == u.id && store.member(u.id, p.oid) != null) {
                places.add(place(p));
            }
        }
        JsonArray pending = new JsonArray();
        for (Org org : store.orgsOf(u, false)) {
            pending.add(J.o("id", org.id, "name", org.get("name")));
        }
        JsonArray times = new JsonArray();
        for (Times t : u.times.values()) {
            times.add(times(t));
        }
        o.add("organisations", orgs);
        o.add("organisations_na", pending);
        o.add("places", places);
        o.add("homes", homes);
        o.add("carparks", carparks);
        o.add("traveltimes", times);
        return o;
    }

    /** The ids of the consents the platform offers, as the app reads platform_consents. */
    JsonArray platformConsents() {
        List<Object> ids = new ArrayList<>();
        for (JsonObject c : consentCatalogue()) {
            ids.add(J.o("id", c.get("id").getAsString()));
        }
        return J.a(ids);
    }

    /** The consents the platform asks for, without the user's values. */
    static List<JsonObject> consentCatalogue() {
        List<JsonObject> list = new ArrayList<>();
        String[][] rows = {
                {"per", "consent_personal_data", "consent_personal_data_text", ""},
                {"inc", "data_sharing_incentives", "data_sharing_incentives_text", ""},
                {"mkt", "data_for_marketing", "data_for_marketing_text", ""},
                {"sds", "consent_safe_drivers_score", "consent_safe_drivers_score_text", "onboarding"},
                {"ins", "consent_insurance_offers", "consent_insurance_offers_text", "onboarding"}};
        for (String[] r : rows) {
            JsonObject consent = J.o("id", r[0], "titleKey", r[1], "subtitleKey", r[2], "switchAnalyticsName", "consent_" + r[0],
                    "dontShowOn", r[3].isEmpty() ? List.of() : List.of(r[3]));
            // The incentives consent has no revoke step: its switch is only sent with the others.
            if (!r[0].equals("inc")) {
                consent.add("revokeConsentData", J.o("titleKey", "revoke_" + r[0] + "_title", "subtitleKey",
                        "revoke_" + r[0] + "_subtitle", "type", r[0].equals("per") ? "fullscreen" : "sheet",
                        "switchTitleKey", r[1]));
            }
            list.add(consent);
        }
        return list;
    }

    JsonObject org(Org org, User viewer) {
        JsonObject o = J.o("id", org.id, "idpltf", org.idpltf, "tspic", org.tspic,
                "count", store.members(org.id, true).size());
        for (String k : new String[]{"name", "fastcode", "postcode", "rcode", "type", "currency", "address1",
                "address2", "city", "country", "lat", "lng", "ojson", "restriction", "note", "email", "domain",
                "phone", "custom_fields"}) {
            o.addProperty(k, org.get(k));
        }
        Member m = viewer == null ? null : store.member(viewer.id, org.id);
        o.addProperty("rightprofile", m != null && m.admin ? "A" : m != null ? "U" : "");
        o.addProperty("ounote", m == null ? "" : m.ounote);
        JsonArray carparks = new JsonArray();
        for (Carpark c : org.carparks) {
            carparks.add(carpark(c));
        }
        o.add("carparks", carparks);
        return o;
    }

    static JsonObject carpark(Carpark c) {
        return J.o("id", c.id, "ido", c.oid, "name", c.name, "ts", "", "lat", c.lat, "lng", c.lng,
                "json", J.o("stock", J.el(c.stock)).toString(), "prices", c.prices, "passphrase", c.passphrase,
                "actiontype", c.actiontype, "radius", c.radius, "commission", c.commission);
    }

    static JsonObject place(Place p) {
        return J.o("id", p.id, "uid", String.valueOf(p.uid), "ido", p.oid, "type", p.type, "name", p.name,
                "address", p.address, "city", p.city, "postcode", p.postcode, "country", p.country,
                "lat", p.lat, "lng", p.lng, "readonly", p.readonly ? "Y" : "N");
    }

    /** One community member's pin: their Home place plus profile, stats and last activity. */
    JsonObject home(User u, Place home) {
        JsonObject stats = J.o();
        store.stats(u.id, home.oid, 0, Long.MAX_VALUE).forEach((k, v) -> stats.add(k, J.el(v)));
        stats.addProperty("dev", 0);
        boolean driver = u.get("candrive").equals("Y") && !u.get("vrm").isEmpty();
        return J.o("uid", String.valueOf(u.id), "ido", home.oid, "uname", u.get("login"),
                "ufirstname", u.get("firstname"), "ulastname", u.get("name"), "tspic", u.tspic,
                "committed_driver", driver ? "Y" : "", "need", u.get("need"), "note", u.get("note"),
                "stats", stats.toString(), "ulastactive", lastActive(u), "lat", home.lat, "lng", home.lng,
                "uhaveacar", u.get("candrive").equals("Y") ? "Y" : "N", "usmoker", u.get("smoke").equals("Y") ? "Y" : "N",
                "ugender", u.get("gender"));
    }

    /** {"value":n,"unit":"hours|days|weeks"} since the user was last active, "" when hidden. */
    String lastActive(User u) {
        if (!u.get("show_lastactive").equals("Y")) {
            return "";
        }
        return age(u.lastActive == 0 ? u.created : u.lastActive).toString();
    }

    JsonObject age(long since) {
        long hours = Math.max(0, (store.now() - since) / 3_600_000L);
        if (hours < 24) {
            return J.o("value", hours, "unit", "hours");
        }
        return hours < 24 * 14 ? J.o("value", hours / 24, "unit", "days") : J.o("value", hours / 168, "unit", "weeks");
    }

    static JsonObject times(Times t) {
        JsonObject o = J.o("oid", t.oid);
        t.v.forEach(o::addProperty);
        return o;
    }
}
