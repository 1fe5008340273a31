/*
 * Holds an immutable route summary: a polyline, the north-east and south-west corners of a
 * bounding box, an int distance and a duration string. Every value is set once in the constructor,
 * read through getters and never changed.
 */
package com.dralevia.faxi.utils;

public class OrganisationRouteData {

    private String polyline;
    /**
     * The coordinates are kept exactly as the strings that were passed in, and nothing here parses
     * or checks them.
     */
    private String northeast_lat;
    private String northeast_lng;
    private String southwest_lat;
    private String southwest_lng;
    private int distance;
    private String duration;

    public OrganisationRouteData(String polyline, String northeast_lat, String northeast_lng,
                                 String southwest_lat, String southwest_lng, int distance, String duration) {

        this.polyline = polyline;
        this.northeast_lat = northeast_lat;
        this.northeast_lng = northeast_lng;
        this.southwest_lat = southwest_lat;
        this.southwest_lng = southwest_lng;
        this.distance = distance;
        this.duration = duration;
    }

    public String getPolyline() {
        return polyline;
    }


    public String getNortheast_lat() {
        return northeast_lat;
    }


    public String getNortheast_lng() {
        return northeast_lng;
    }


    public String getSouthwest_lat() {
        return southwest_lat;
    }


    public String getSouthwest_lng() {
        return southwest_lng;
    }


    public int getDistance() {
        return distance;
    }


    public String getDuration() {
        return duration;
    }
}
