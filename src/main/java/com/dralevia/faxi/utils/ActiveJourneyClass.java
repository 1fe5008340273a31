/*
 * Holds a started journey, the geofences to register for it and whether it can be paid for. It is
 * filled through the setters and addGeofence, then read back through the getters.
 */
package com.dralevia.faxi.utils;

import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiGeofence;

import java.util.ArrayList;
import java.util.List;

/**
 * A journey that has just been started, with the geofences to register for it.
 */
public class ActiveJourneyClass {

    private ActiveJourney activeJourney;
    /**
     * Starts empty, never null; getGeofences returns this same list, so changes made through it
     * show up here.
     */
    private List<FaxiGeofence> geofences = new ArrayList<>();
    private boolean canPay;

    public ActiveJourney getActiveJourney() {
        return activeJourney;
    }

    public void setActiveJourney(ActiveJourney activeJourney) {
        this.activeJourney = activeJourney;
    }

    public List<FaxiGeofence> getGeofences() {
        return geofences;
    }

    public void addGeofence(FaxiGeofence geofence) {
        geofences.add(geofence);
    }

    public boolean getCanPay() {
        return canPay;
    }

    public void setCanPay(boolean canPay) {
        this.canPay = canPay;
    }
}
