/*
 * Value object for one passenger entry. It holds IDs, a display name, a contribution string and a
 * signature version, plus two mutable flags: a driver flag that starts false and a pay flag that
 * starts true. Only those two flags can change after construction.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import java.util.Objects;

public class PassengerItem {
    private int passengerID;
    private int passengerJid;
    private int passengerTid;
    private String passengerName;
    private String passengerContribution;
    private boolean isDriver = false;
    private boolean passengerPay = true;
    private long signatureVersion;

    public PassengerItem(int passengerID, int passengerJoinID, int passengerTripID, String passengerName, String passengerContribution, long signatureVersion)
    {
        this.passengerID = passengerID;
        passengerJid = passengerJoinID;
        passengerTid = passengerTripID;
        this.passengerName = passengerName;
        this.passengerContribution = passengerContribution;
        this.signatureVersion = signatureVersion;
    }

    public int getPassengerJid() {
        return passengerJid;
    }

    public int getPassengerTid() {
        return passengerTid;
    }

    public int getPassengerID() {
        return passengerID;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getPassengerContribution() {
        return passengerContribution;
    }

    public long getSignatureVersion() {
        return signatureVersion;
    }

    public boolean isDriver() {
        return isDriver;
    }

    public void setDriver(boolean driver) {
        isDriver = driver;
    }

    /**
     * Two items are equal when ID, signature version, name and contribution match. The join ID,
     * trip ID and both flags are not compared, so items that differ only in those count as the
     * same in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PassengerItem that = (PassengerItem) o;
        return passengerID == that.passengerID &&
                signatureVersion == that.signatureVersion &&
                Objects.equals(passengerName, that.passengerName) &&
                Objects.equals(passengerContribution, that.passengerContribution);
    }

    /**
     * Hashes the same four fields that equals compares, so equal items get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(passengerID, passengerName, passengerContribution, signatureVersion);
    }

    public boolean isPassengerPay() {
        return passengerPay;
    }

    public void setPassengerPay(boolean passengerPay) {
        this.passengerPay = passengerPay;
    }
}
