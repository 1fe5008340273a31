/*
 * Holds one passenger entry of a journey: id, signature version, driver flag and elevation. All
 * four values are fixed in the constructor and only read back through getters, since the class has
 * no setters.
 */
package com.dralevia.faxi.journeys.history;

public class JourneyHistoryPassengerItem {

    private int passengerID;
    private long signatureVersion;
    private boolean isDriver;
    private float elevation;

    public JourneyHistoryPassengerItem(int passengerID, long signatureVersion, boolean isDriver, float elevation) {
        this.passengerID = passengerID;
        this.signatureVersion = signatureVersion;
        this.isDriver = isDriver;
        this.elevation = elevation;
    }

    public int getPassengerID() {
        return passengerID;
    }

    public long getSignatureVersion() {
        return this.signatureVersion;
    }

    public boolean isDriver() {
        return isDriver;
    }

    public float getElevation() {
        return elevation;
    }
}
