/*
 * Describes one geofence that ORMLite keeps in the faxigeofence table, that Gson maps to JSON, and
 * that geofence() turns into a Play Services Geofence. The stored centre, radius and expiration
 * feed that builder. The flags registered, triggered and delivered, with time_triggered, hold its
 * state for other code to read and set. The primary key id also becomes the Geofence request id,
 * so a transition can be matched back to its row. Instances sort by name through compareTo.
 */
package com.dralevia.faxi.model.entities;

import com.google.android.gms.location.Geofence;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "faxigeofence")
public class FaxiGeofence implements Comparable {

    /**
     * Used as the request id in geofence(); in Play Services, adding a geofence whose request id
     * is already in use replaces the earlier one.
     */
    @SerializedName("id") @DatabaseField(columnName = "id", id = true, canBeNull = false) private String id;
    @SerializedName("ido") @DatabaseField(columnName = "ido", canBeNull = false) private String ido;
    @SerializedName("ogtype") @DatabaseField(columnName = "ogtype", canBeNull = false) private String ogtype;
    @SerializedName("ts") @DatabaseField(columnName = "ts", canBeNull = true) private String ts;
    /**
     * lat, lng and radius are NOT NULL boxed values that geofence() unboxes, so a null in any of
     * them makes that call throw NullPointerException.
     */
    @SerializedName("lat") @DatabaseField(columnName = "lat", canBeNull = false) private Double lat;
    @SerializedName("lng") @DatabaseField(columnName = "lng", canBeNull = false) private Double lng;
    @SerializedName("radius") @DatabaseField(columnName = "radius", canBeNull = false) private Float radius;
    @SerializedName("polygon") @DatabaseField(columnName = "polygon", canBeNull = true) private String polygon;
    @SerializedName("delivered") @DatabaseField(columnName = "delivered", canBeNull = true) private Boolean delivered;
    /**
     * registered and triggered are NOT NULL with no default, so both must be set before the row is
     * inserted.
     */
    @SerializedName("registered") @DatabaseField(columnName = "registered", canBeNull = false) private Boolean registered;
    @SerializedName("triggered") @DatabaseField(columnName = "triggered", canBeNull = false) private Boolean triggered;
    @SerializedName("time_triggered") @DatabaseField(columnName = "time_triggered", canBeNull = true) private String time_triggered;
    @SerializedName("direction") @DatabaseField(columnName = "direction", canBeNull = true) private Boolean direction;
    @SerializedName("jid") @DatabaseField(columnName = "jid", canBeNull = true) private String jid;
    @SerializedName("tid") @DatabaseField(columnName = "tid", canBeNull = true) private String tid;
    @SerializedName("trax_id") @DatabaseField(columnName = "trax_id", canBeNull = true) private int trax_id;
    @SerializedName("name") @DatabaseField(columnName = "name", canBeNull = true) private String name;
    /**
     * Passed unchanged to setExpirationDuration, which reads it as a duration in milliseconds
     * counted from registration, not as a point in time; Geofence.NEVER_EXPIRE (-1) keeps it
     * registered with no end.
     */
    @SerializedName("expiration") @DatabaseField(columnName = "expiration", canBeNull = false) private long expiration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdo() {
        return ido;
    }

    public void setIdo(String ido) {
        this.ido = ido;
    }

    public String getOgtype() {
        return ogtype;
    }

    public void setOgtype(String ogtype) {
        this.ogtype = ogtype;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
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

    public Float getRadius() {
        return radius;
    }

    public void setRadius(Float radius) {
        this.radius = radius;
    }

    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public Boolean getTriggered() {
        return triggered;
    }

    public void setTriggered(Boolean triggered) {
        this.triggered = triggered;
    }

    public String getTime_triggered() {
        return time_triggered;
    }

    public void setTime_triggered(String time_triggered) {
        this.time_triggered = time_triggered;
    }

    public Boolean getDirection() {
        return direction;
    }

    public void setDirection(Boolean direction) {
        this.direction = direction;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public int getTrax_id() {
        return trax_id;
    }

    public void setTrax_id(int trax_id) {
        this.trax_id = trax_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    /**
     * Builds a circular fence centred on lat/lng with radius in metres, reporting both entry and
     * exit. The responsiveness of 25000 ms lets Play Services deliver a transition up to about 25
     * seconds late. Each call builds a new object, and nothing is registered here.
     */
    public Geofence geofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        lat,
                        lng,
                        radius
                )
                .setExpirationDuration(expiration)
                .setNotificationResponsiveness(25000)
                .build();
    }

    /**
     * Implements the raw Comparable, so the argument is cast. Passing anything other than a
     * FaxiGeofence throws ClassCastException, and a null argument or a null name on either side
     * throws NullPointerException. Ordering is case-sensitive String order, so "Gate" sorts before
     * "depot" because uppercase letters have lower code points.
     */
    @Override
    public int compareTo(Object another) {
        FaxiGeofence geofence = (FaxiGeofence) another;
        return this.name.compareTo(geofence.name);
    }
}
