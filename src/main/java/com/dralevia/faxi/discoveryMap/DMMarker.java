/*
 * Holds a Google Maps Marker and its Place as two mutable fields; both are null until their
 * setters run.
 */
package com.dralevia.faxi.discoveryMap;

import com.google.android.gms.maps.model.Marker;
import com.dralevia.faxi.model.entities.Place;

/**
 * A map marker together with the place it shows.
 */
public class DMMarker {

    private Place place;
    private Marker marker;

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
