// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// Google-shaped geocode and directions answers computed from the store's gazetteer and geometry.
package backendstub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backendstub.Http.J;
import backendstub.Http.Req;
import backendstub.Http.Res;
import backendstub.Store.Address;

final class Maps {
    private static final Map<String, Double> SPEED_KMH = Map.of("driving", 40.0, "transit", 25.0,
            "bicycling", 15.0, "walking", 5.0);
    private static final Map<String, String> COUNTRY_NAMES = Map.of("GB", "United Kingdom", "IE", "Ireland",
            "FR", "France", "DE", "Germany", "RS", "Serbia", "ZA", "South Africa");
    private final Store store;

    Maps(Store store) {
        this.store = store;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline algorithm. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - prevLat);
            encodeValue(sb, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /**
     * No API key parameter is read here, so every request is answered; Google's geocoding and
     * directions services refuse a request without a valid key and answer with status
     * REQUEST_DENIED.
     */
    Res handle(Req r) {
        if (r.path.startsWith("/maps/api/geocode")) {
            return geocode(r);
        }
        return r.path.startsWith("/maps/api/directions") ? directions(r) : null;
    }

    /** address=...: the gazetteer row sharing most words (postcode counts double); latlng=...: nearest row. */
    private Res geocode(Req r) {
        Address best = null;
        if (r.has("latlng")) {
            double[] p = latLng(r.p("latlng"));
            double bestDist = Double.MAX_VALUE;
            for (Address a : store.gazetteer) {
                double d = meters(p[0], p[1], a.lat, a.lng);
                if (d < bestDist) {
                    bestDist = d;
                    best = a;
                }
            }
        } else {
            String query = " " + norm(r.p("address", "")) + " ";
            String squashed = query.replace(" ", "");
            int bestScore = 0;
            for (Address a : store.gazetteer) {
                int score = !a.postcode.isEmpty() && squashed.contains(norm(a.postcode).replace(" ", "")) ? 2 : 0;
                for (String word : norm(a.street + " " + a.number + " " + a.city).split(" ")) {
                    if (!word.isEmpty() && query.contains(" " + word + " ")) {
                        score++;
                    }
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = a;
                }
            }
        }
        if (best == null) {
            return Res.raw(J.o("status", "ZERO_RESULTS", "results", List.of()));
        }
        String country = COUNTRY_NAMES.getOrDefault(best.country, best.country);
        List<Object> parts = new ArrayList<>();
        if (!best.number.isEmpty()) {
            parts.add(component(best.number, best.number, "street_number"));
        }
        if (!best.street.isEmpty()) {
            parts.add(component(best.street, best.street, "route"));
        }
        parts.add(component(best.city, best.city, "postal_town"));
        parts.add(component(best.postcode, best.postcode, "postal_code"));
        parts.add(component(country, best.country, "country"));
        String formatted = String.join(", ", (best.number + " " + best.street).trim(), best.city,
                best.postcode, country);
        // This stub always returns one result, with location_type ROOFTOP and no place_id.
        // Google's Geocoding API can return several results, each with a place_id, and uses other
        // location types such as RANGE_INTERPOLATED or APPROXIMATE for less exact matches.
        JsonObject result = J.o("address_components", parts, "formatted_address", formatted,
                "geometry", J.o("location", J.o("lat", best.lat, "lng", best.lng), "location_type", "ROOFTOP"),
                "types", List.of(best.street.isEmpty() ? "postal_code" : "street_address"));
        return Res.raw(J.o("status", "OK", "results", List.of(result)));
    }

    private static JsonObject component(String longName, String shortName, String type) {
        return J.o("long_name", longName, "short_name", shortName, "types", List.of(type));
    }

    private static String norm(String s) {
        return s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", " ").trim();
    }

    /**
     * A straight line from origin to destination, timed by a speed per travel mode; with
     * alternatives=true also the way round the corner (north-south first, then east-west).
     */
    private Res directions(Req r) {
        double[] from = place(r.p("origin", ""));
        double[] to = place(r.p("destination", ""));
        if (from == null || to == null) {
            return Res.raw(J.o("status", "NOT_FOUND", "routes", List.of()));
        }
        double kmh = SPEED_KMH.getOrDefault(r.p("mode", "driving").toLowerCase(Locale.ROOT), 40.0);
        List<Object> routes = new ArrayList<>();
        routes.add(route("Direct", kmh, from, to));
        if ("true".equals(r.p("alternatives"))) {
            routes.add(route("Via the corner", kmh, from, new double[]{to[0], from[1]}, to));
        }
        return Res.raw(J.o("status", "OK", "routes", routes));
    }

    /** One route through the given points, each stretch drawn straight. */
    private static JsonObject route(String summary, double kmh, double[]... stops) {
        double metres = 0;
        List<double[]> line = new ArrayList<>();
        for (int s = 0; s + 1 < stops.length; s++) {
            double[] a = stops[s], b = stops[s + 1];
            metres += meters(a[0], a[1], b[0], b[1]);
            for (int i = s == 0 ? 0 : 1; i <= 4; i++) {
                line.add(new double[]{a[0] + (b[0] - a[0]) * i / 4, a[1] + (b[1] - a[1]) * i / 4});
            }
        }
        double[] from = stops[0], to = stops[stops.length - 1];
        long seconds = Math.round(metres / 1000.0 / kmh * 3600);
        // Each leg here has an empty steps list, and its distance is measured along straight
        // lines. Google's Directions API follows the road network and fills each leg's steps with
        // the individual manoeuvres.
        JsonObject leg = J.o("distance", J.o("value", Math.round(metres), "text",
                        String.format(Locale.ROOT, "%.1f km", metres / 1000)),
                "duration", J.o("value", seconds, "text", Math.max(1, seconds / 60) + " mins"),
                "start_location", J.o("lat", from[0], "lng", from[1]), "end_location", J.o("lat", to[0], "lng", to[1]),
                "steps", List.of());
        double n = Double.NEGATIVE_INFINITY, e = Double.NEGATIVE_INFINITY, so = Double.POSITIVE_INFINITY,
                w = Double.POSITIVE_INFINITY;
        for (double[] p : stops) {
            n = Math.max(n, p[0]);
            e = Math.max(e, p[1]);
            so = Math.min(so, p[0]);
            w = Math.min(w, p[1]);
        }
        return J.o("summary", summary, "legs", List.of(leg), "overview_polyline", J.o("points", encode(line)),
                "bounds", J.o("northeast", J.o("lat", n, "lng", e), "southwest", J.o("lat", so, "lng", w)));
    }

    /** "lat,lng", or an address looked up in the gazetteer. */
    private double[] place(String text) {
        double[] p = latLng(text);
        if (p != null) {
            return p;
        }
        Req q = new Req();
        q.path = "/maps/api/geocode/json";
        q.params.put("address", text);
        JsonObject res = geocode(q).json;
        if (!res.get("status").getAsString().equals("OK")) {
            return null;
        }
        JsonObject loc = res.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("geometry")
                .getAsJsonObject("location");
        return new double[]{loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble()};
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
