/*
 * Holds one community member's entry for the people list: picture timestamp, screen name, uid,
 * role and dedicated-driver flag are fixed by the constructor, statistics is read for a deviation
 * value, and travel times start as null until setTravelTimes is called.
 */
package com.dralevia.faxi.discoveryMap.searchPeople;

import org.json.JSONObject;

public class BrowseCommunityItem {

    private long tsPic;
    private String screenName;
    private int uid;
    private String role;
    private boolean dedicatedDriver;

    private JSONObject statistics;
    private JSONObject travelTimes;

    public BrowseCommunityItem(long tsPic, String screenName, int uid, String role, boolean dedicatedDriver, JSONObject statistics) {
        this.tsPic = tsPic;
        this.screenName = screenName;
        this.uid = uid;
        this.role = role;
        this.statistics = statistics;
        this.dedicatedDriver = dedicatedDriver;
    }

    public long getTsPic() {
        return tsPic;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getUid() {
        return uid;
    }

    public String getRole() {
        return role;
    }

    public boolean isDedicatedDriver() {
        return dedicatedDriver;
    }

    public double getDeviation() {
        // Yields 0 when statistics is null or has no "dev" key; otherwise optDouble returns the
        // stored number, or the 0 fallback when the value can't be read as a number.
        return (this.statistics != null && this.statistics.has("dev")) ? this.statistics.optDouble("dev", 0d) : 0d;
    }

    public JSONObject getTravelTimes() {
        return travelTimes;
    }

    public void setTravelTimes(JSONObject travelTimes) {
        this.travelTimes = travelTimes;
    }

    public JSONObject getStatistics() {
        return statistics;
    }


}
