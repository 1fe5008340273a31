/*
 * Holds one journey that ORMLite stores in the activejourney table and that Gson maps to and from
 * JSON, using the column names as the keys. Most members are plain accessors. The exception is the
 * passenger list, which is kept as JSON text in one column and is decoded and re-encoded through
 * Utils on each read or change. Both addPassenger and removePassenger change only the in-memory
 * field, so the object must be saved again for the change to reach the table.
 */
package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dralevia.faxi.model.PassengerHelper;
import com.dralevia.faxi.utils.Utils;

import java.util.Iterator;
import java.util.List;

/**
 * Columns marked canBeNull = false are NOT NULL. The Boolean fields tag, toWork, isDriver, pin,
 * ended, journeyDestination, journeyDestinationDelivered and journeyTerminate have no default, so
 * each must be set before the row is inserted.
 */
@DatabaseTable(tableName = "activejourney")
public class ActiveJourney {

    @SerializedName("jid") @DatabaseField(columnName = "jid", canBeNull = true) private int jid;
    @SerializedName("tag") @DatabaseField(columnName = "tag", canBeNull = false) private String tag;
    @SerializedName("toWork") @DatabaseField(columnName = "toWork", canBeNull = false) private Boolean toWork;
    @SerializedName("isDriver") @DatabaseField(columnName = "isDriver", canBeNull = false) private Boolean isDriver;
    @SerializedName("autoAccept") @DatabaseField(columnName = "autoAccept", canBeNull = true) private Boolean autoAccept;
    @SerializedName("duplicate") @DatabaseField(columnName = "duplicate", canBeNull = true) private Boolean duplicate;
    @SerializedName("transid") @DatabaseField(columnName = "transid", canBeNull = true) private int transid;
    /**
     * traxid is the primary key (id = true), so ORMLite id-based reads, updates and deletes go by
     * traxid rather than jid, and two objects sharing a traxid map to the same row.
     */
    @SerializedName("traxid") @DatabaseField(columnName = "traxid", id = true, canBeNull = false) private int traxid;
    @SerializedName("driverId") @DatabaseField(columnName = "driverId", canBeNull = true) private String driverId;
    @SerializedName("pin") @DatabaseField(columnName = "pin", canBeNull = false) private String pin;
    /**
     * Starts at 0.0, so the NOT NULL column is satisfied without a setter call. Gson builds this
     * class through its no-argument constructor, so JSON without a delta key also leaves 0.0.
     */
    @SerializedName("delta") @DatabaseField(columnName = "delta", canBeNull = false) private Double delta = 0.0;
    @SerializedName("estimatedArrival") @DatabaseField(columnName = "estimatedArrival", canBeNull = false) private long estimatedArrival;
    @SerializedName("ended") @DatabaseField(columnName = "ended", canBeNull = false) private Boolean ended;
    @SerializedName("journeyDestination") @DatabaseField(columnName = "journeyDestination", canBeNull = false) private Boolean journeyDestination;
    @SerializedName("journeyDestinationDelivered") @DatabaseField(columnName = "journeyDestinationDelivered", canBeNull = false) private Boolean journeyDestinationDelivered;
    @SerializedName("journeyTerminate") @DatabaseField(columnName = "journeyTerminate", canBeNull = false) private Boolean journeyTerminate;
    @SerializedName("secretKey") @DatabaseField(columnName = "secretKey") private String secretKey;
    @SerializedName("contribution") @DatabaseField(columnName = "contribution", canBeNull = true) private String contribution;
    @SerializedName("ts") @DatabaseField(columnName = "ts", canBeNull = true) private long ts;
    @SerializedName("oid") @DatabaseField(columnName = "oid", canBeNull = false) private int oid;
    /**
     * Within this class, only addPassenger and removePassenger reassign this string after it
     * starts empty.
     */
    @SerializedName("passengers") @DatabaseField(columnName = "passengers", canBeNull = true) private String passengers = "";
    @SerializedName("type") @DatabaseField(columnName = "type", canBeNull = false) private int type;
    /**
     * driverAccepted and ticketShown start false, so an object built in code, or decoded from JSON
     * that lacks these keys, reads false rather than null.
     */
    @SerializedName("driverAccepted") @DatabaseField(columnName = "driverAccepted", canBeNull = true) private Boolean driverAccepted = false;
    @SerializedName("ticketShown") @DatabaseField(columnName = "ticketShown", canBeNull = true) private Boolean ticketShown = false;

    public int getTraxid() {
        return traxid;
    }

    public void setTraxid(int traxid) {
        this.traxid = traxid;
    }

    public int getJid() {
        return jid;
    }

    public void setJid(int jid) {
        this.jid = jid;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Boolean getToWork() {
        return toWork;
    }

    public void setToWork(Boolean toWork) {
        this.toWork = toWork;
    }

    public Boolean getDriver() {
        return isDriver;
    }

    public void setDriver(Boolean driver) {
        isDriver = driver;
    }

    public Boolean getAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(Boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public Boolean getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(Boolean duplicate) {
        this.duplicate = duplicate;
    }

    public int getTransid() {
        return transid;
    }

    public void setTransid(int transid) {
        this.transid = transid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Double getDelta() {
        return delta;
    }

    public void setDelta(Double delta) {
        this.delta = delta;
    }

    public long getEstimatedArrival() {
        return estimatedArrival;
    }

    public void setEstimatedArrival(long estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public Boolean getEnded() {
        return ended;
    }

    public void setEnded(Boolean ended) {
        this.ended = ended;
    }

    public Boolean getJourneyDestination() {
        return journeyDestination;
    }

    public void setJourneyDestination(Boolean journeyDestination) {
        this.journeyDestination = journeyDestination;
    }

    public Boolean getJourneyDestinationDelivered() {
        return journeyDestinationDelivered;
    }

    public void setJourneyDestinationDelivered(Boolean journeyDestinationDelivered) {
        this.journeyDestinationDelivered = journeyDestinationDelivered;
    }

    public Boolean getJourneyTerminate() {
        return journeyTerminate;
    }

    public void setJourneyTerminate(Boolean journeyTerminate) {
        this.journeyTerminate = journeyTerminate;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getContribution() {
        return contribution;
    }

    public void setContribution(String contribution) {
        this.contribution = contribution;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    /**
     * The result is decoded from the passengers string on each call, and a list cannot change that
     * string, so editing the returned list leaves the stored passengers as they were.
     */
    public List<PassengerHelper> getPassengers() {
        return Utils.getPassengersFromJson(passengers);
    }

    /**
     * Adds the passenger only if no stored entry has the same id; tid is not compared here, unlike
     * in removePassenger. With stored ids 4 and 7, adding id 7 leaves 4, 7, while adding id 9
     * gives 4, 7, 9. The list is re-encoded into passengers in both cases.
     */
    public void addPassenger(PassengerHelper passenger) {
        List<PassengerHelper> passengerHelperList = Utils.getPassengersFromJson(passengers);
        Iterator<PassengerHelper> iterator = passengerHelperList.iterator();
        boolean isNewPassenger = true;
        // The loop does not stop at the first match, but isNewPassenger only moves from true to
        // false, so a later entry cannot undo a match.
        while (iterator.hasNext()) {
            if (iterator.next().getId() == passenger.getId()) {
                isNewPassenger = false;
            }
        }
        if (isNewPassenger) {
            passengerHelperList.add(passenger);
        }
        passengers = Utils.getPassengersFromArray(passengerHelperList);
    }

    public Boolean getDriverAccepted() {
        return driverAccepted;
    }

    public void setDriverAccepted(Boolean driverAccepted) {
        this.driverAccepted = driverAccepted;
    }

    public Boolean getTicketShown() {
        return ticketShown;
    }

    public void setTicketShown(Boolean ticketShown) {
        this.ticketShown = ticketShown;
    }

    /**
     * Removes every entry whose id equals cid and whose tid equals tid; an entry matching only one
     * of them stays. With entries (4, tid 1) and (4, tid 2), removePassenger(4, 1) leaves only (4,
     * tid 2). When nothing matches, the unchanged list is still re-encoded.
     */
    public void removePassenger(int cid, int tid) {
        List<PassengerHelper> passengerHelperList = Utils.getPassengersFromJson(passengers);
        Iterator<PassengerHelper> iterator = passengerHelperList.iterator();

        while (iterator.hasNext()) {
            PassengerHelper passenger = iterator.next();
            if (passenger.getId() == cid && passenger.getTid() == tid) {
                // Iterator.remove lets entries be dropped while the same iterator walks the list.
                iterator.remove();
            }
        }
        passengers = Utils.getPassengersFromArray(passengerHelperList);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
