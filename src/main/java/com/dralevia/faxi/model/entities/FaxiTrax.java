/*
 * Records one location sample of a journey in the faxitrax table through ORMLite, and in JSON
 * through Gson. A sample holds a timestamp, optional fix values, a delta, a mode and a delivered
 * flag, and jid and traxid tie it to its journey. All members are plain accessors with no logic.
 */
package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "faxitrax")
public class FaxiTrax {

    /**
     * The database assigns id on insert (generatedId = true). No getter or setter exists for it,
     * so it stays 0 until ORMLite fills it, and Gson still writes it under the key id.
     */
    @SerializedName("id") @DatabaseField(columnName = "id", generatedId = true, canBeNull = false) private int id;
    @SerializedName("fid") @DatabaseField(columnName = "fid", canBeNull = false) private int fid;
    /**
     * traxid and jid are Strings here, but ints in ActiveJourney, so values must be converted when
     * matching the two tables.
     */
    @SerializedName("traxid") @DatabaseField(columnName = "traxid", canBeNull = false) private String traxid;
    /**
     * ts is NOT NULL and stored as a Double, unlike the long ts of ActiveJourney.
     */
    @SerializedName("ts") @DatabaseField(columnName = "ts", canBeNull = false) private Double ts;
    /**
     * lat through speed allow null, so a sample can be stored without a fix, and readers must
     * check for null before unboxing.
     */
    @SerializedName("lat") @DatabaseField(columnName = "lat", canBeNull = true) private Double lat;
    @SerializedName("lng") @DatabaseField(columnName = "lng", canBeNull = true) private Double lng;
    @SerializedName("accuracy") @DatabaseField(columnName = "accuracy", canBeNull = true) private Float accuracy;
    @SerializedName("altitude") @DatabaseField(columnName = "altitude", canBeNull = true) private Double altitude;
    @SerializedName("bearing") @DatabaseField(columnName = "bearing", canBeNull = true) private Float bearing;
    @SerializedName("speed") @DatabaseField(columnName = "speed", canBeNull = true) private Float speed;
    @SerializedName("pins") @DatabaseField(columnName = "pins", canBeNull = true) private String pins;
    /**
     * delta and delivered are NOT NULL and, unlike ActiveJourney.delta, have no default, so both
     * must be set before insert.
     */
    @SerializedName("delta") @DatabaseField(columnName = "delta", canBeNull = false) private Double delta;
    @SerializedName("mode") @DatabaseField(columnName = "mode", canBeNull = true) private String mode;
    @SerializedName("jid") @DatabaseField(columnName = "jid", canBeNull = false) private String jid;
    @SerializedName("delivered") @DatabaseField(columnName = "delivered", canBeNull = false) private Boolean delivered;

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public String getTraxid() {
        return traxid;
    }

    public void setTraxid(String traxid) {
        this.traxid = traxid;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Float getBearing() {
        return bearing;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public String getPins() {
        return pins;
    }

    public void setPins(String pins) {
        this.pins = pins;
    }

    public Double getDelta() {
        return delta;
    }

    public void setDelta(Double delta) {
        this.delta = delta;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public Double getTs() {
        return ts;
    }

    public void setTs(Double ts) {
        this.ts = ts;
    }

}
