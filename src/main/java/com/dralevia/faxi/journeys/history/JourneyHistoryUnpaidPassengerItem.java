/*
 * Holds one passenger row for an unpaid journey: id, signature version, driver flag, name and
 * contribution. The values are fixed at construction and only read back, since the class has no
 * setters.
 */
package com.dralevia.faxi.journeys.history;

public class JourneyHistoryUnpaidPassengerItem {

    private int passengerID;
    private long signatureVersion;
    private boolean isDriver;
    private String name;
    /**
     * The contribution is stored and returned as the String it was given; nothing here parses or
     * formats it.
     */
    private String contribution;

    public JourneyHistoryUnpaidPassengerItem(int passengerID, long signatureVersion, boolean isDriver, String name, String contribution) {
        this.passengerID = passengerID;
        this.signatureVersion = signatureVersion;
        this.isDriver = isDriver;
        this.name = name;
        this.contribution = contribution;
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

    public String getName() {
        return name;
    }

    public String getContribution() {
        return contribution;
    }
}
