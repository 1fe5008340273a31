/*
 * Builds request URLs for the Google Directions web service and turns its JSON answers into the
 * compact form the app passes around, with a decoder for the encoded polylines inside. All three
 * URL builders go through buildUrl, which fixes the parameter order as origin, destination, the
 * caller's parameters, then the API key. convertMapJson keeps each route's polyline as encoded
 * text. decodePoly is the separate step that turns such a string into points for drawing. No state
 * is held, since every member is static.
 */
package com.dralevia.faxi.utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Google Directions API requests and the handling of their routes.
 */
public class DirectionUtils {

    /**
     * Used only by the two-argument getDirectionsUrl; the other builders take the mode from the
     * caller.
     */
    private static final String DEFAULT_MODE = "driving";

    /**
     * Driving directions, first route only.
     */
    public static String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Without alternatives=true the service is asked for a single route.
        return buildUrl(origin, dest, "mode=" + DEFAULT_MODE);
    }

    /**
     * mode is walking, bicycling, driving or transit. Alternative routes are asked for as well.
     */
    public static String getDirectionsUrl(LatLng origin, LatLng dest, String mode) {
        return buildUrl(origin, dest, "mode=" + mode + "&alternatives=true");
    }

    /**
     * origin is home and dest is work. To work the route starts at home at secondsWork, otherwise
     * it starts at work at secondsHome (epoch seconds; an empty value means now).
     */
    public static String getDirectionsUrlAtSpecificTime(String mode, LatLng origin, LatLng dest, Boolean homeToWork,
                                                        String secondsWork, String secondsHome) {
        // homeToWork is unboxed here, so it must not be null. When it is false the pair is
        // swapped: work becomes the start, home the destination, and secondsHome is the departure
        // time.
        LatLng from = homeToWork ? origin : dest;
        LatLng to = homeToWork ? dest : origin;
        String departureTime = homeToWork ? secondsWork : secondsHome;

        String parameters = "mode=" + mode + "&alternatives=true";
        // A null or empty time leaves departure_time out. For example, homeToWork true with
        // secondsWork "" sends only mode and alternatives.
        if (departureTime != null && !departureTime.equals("")) {
            parameters += "&departure_time=" + departureTime;
        }
        return buildUrl(from, to, parameters);
    }

    private static String buildUrl(LatLng origin, LatLng dest, String parameters) {
        // Doubles are concatenated through Double.toString, which always uses a dot, so the
        // coordinates stay valid whatever the device locale.
        String strOrigin = "origin=" + origin.latitude + "," + origin.longitude;
        String strDest = "destination=" + dest.latitude + "," + dest.longitude;
        String key = "key=" + Constants.mapsV2key;
        // "json?" is appended straight to the base with no separator added, and the key always
        // comes last.
        return StaticConstants.directionAPIUrl + "json?" + strOrigin + "&" + strDest + "&" + parameters + "&" + key;
    }

    /**
     * Reduces a Directions response to {"numOfRoutes":n,"routes":"[...]"}, where routes is the
     * text of an array of {"polyline","duration":"H:MM","distance":metres}, summed over each
     * route's legs.
     */
    public static String convertMapJson(JSONObject directionsResponse) throws JSONException {
        // A response without "routes" yields {"numOfRoutes":0,"routes":"[]"}. A route lacking
        // legs, distance, duration or overview_polyline throws JSONException instead.
        JSONArray routes = directionsResponse.optJSONArray("routes");
        if (routes == null) {
            routes = new JSONArray();
        }

        JSONArray convertedRoutes = new JSONArray();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            JSONArray legs = route.getJSONArray("legs");

            double distance = 0;
            long seconds = 0;
            for (int j = 0; j < legs.length(); j++) {
                JSONObject leg = legs.getJSONObject(j);
                distance += leg.getJSONObject("distance").getDouble("value");
                seconds += leg.getJSONObject("duration").getLong("value");
            }
            // Seconds are rounded to whole minutes before the split into hours and minutes. For
            // example, legs of 1800 s and 1925 s give 3725 s, which is 62.08 min, rounded to 62
            // and shown as "1:02". A total of 29 s rounds to 0 and shows "0:00".
            long minutes = Math.round(seconds / 60.0);

            JSONObject convertedRoute = new JSONObject();
            convertedRoute.put("polyline", route.getJSONObject("overview_polyline").getString("points"));
            convertedRoute.put("duration", String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60));
            convertedRoute.put("distance", distance);
            convertedRoutes.put(convertedRoute);
        }

        JSONObject result = new JSONObject();
        result.put("numOfRoutes", convertedRoutes.length());
        // routes is stored as a string rather than a nested array, so readers must parse it a
        // second time.
        result.put("routes", convertedRoutes.toString());
        return result.toString();
    }

    /**
     * Decodes an encoded polyline (5 decimal places).
     */
    public static List<LatLng> decodePoly(String encoded) {
        // Each value is a zigzag-encoded delta from the previous point, accumulated in the running
        // lat and lng. An empty string gives an empty list, and a string cut off mid-value makes
        // charAt throw.
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each char minus 63 gives 5 data bits plus a continuation bit, 0x20. The chunks
                // are joined low bits first.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // An odd result means a negative delta. For example, 'A' (b 2) adds 1, and '@' (b 1)
            // adds ~0, which is -1.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Values are scaled down by 1E5, so "A@" decodes to one point at 0.00001, -0.00001.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
