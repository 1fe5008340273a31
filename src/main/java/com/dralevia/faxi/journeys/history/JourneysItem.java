/*
 * Holds the data of one journey history row as plain fields with paired getters and setters, and
 * no other logic. The only mutator that is not a setter, addPassenger, appends to a list that
 * starts empty and has no setter, so that list is never null. Booleans start false, numbers 0 and
 * strings null. The exception is showDate, which starts true, so a row shows its date until
 * setShowDate(false) is called.
 */
package com.dralevia.faxi.journeys.history;

import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;

import java.util.ArrayList;

/**
 * One row of the journey history: a journey, or a header row when showHeader is set.
 */
public class JourneysItem {

    private int id;
    private int oid;
    private int driverid;
    private String driverName;
    /**
     * Local "yyyy-MM-dd".
     */
    private String date;
    /**
     * Local "HH:mm".
     */
    private String time;
    private long driverTsPic;
    private boolean toWork;
    private String cost;
    private boolean driver;
    /**
     * True unless an earlier row already shows the same date.
     */
    private boolean showDate = true;
    /**
     * Stays false unless setShowSeparator is called; no other field in this class sets or changes
     * it.
     */
    private boolean showSeparator;
    private boolean ended;
    private boolean unpaidJourney;
    /**
     * The same list object is handed out by getPassengers, so anything added through addPassenger
     * or through the returned list ends up here.
     */
    private ArrayList<PassengerItem> passengers = new ArrayList<>();
    private String roleType;
    /**
     * 0 drove, 1 rode, 2 walked, 3 cycled.
     */
    private int type;
    private boolean showHeader;
    /**
     * Null until setHeaderText is called, even when showHeader is true.
     */
    private String headerText;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public int getDriverid() {
        return driverid;
    }

    public void setDriverid(int driverid) {
        this.driverid = driverid;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getDriverTsPic() {
        return driverTsPic;
    }

    public void setDriverTsPic(long driverTsPic) {
        this.driverTsPic = driverTsPic;
    }

    public boolean isToWork() {
        return toWork;
    }

    public void setToWork(boolean toWork) {
        this.toWork = toWork;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public boolean isDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowSeparator() {
        return showSeparator;
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isUnpaidJourney() {
        return unpaidJourney;
    }

    public void setUnpaidJourney(boolean unpaidJourney) {
        this.unpaidJourney = unpaidJourney;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller that clears or edits it changes
     * this row.
     */
    public ArrayList<PassengerItem> getPassengers() {
        return passengers;
    }

    /**
     * No check for null or duplicates, and ArrayList accepts both, so a passenger added twice
     * appears twice.
     */
    public void addPassenger(PassengerItem passenger) {
        passengers.add(passenger);
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public int getType() {
        return type;
    }

    /**
     * Stores any int; nothing here limits it to the four documented values.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
}
