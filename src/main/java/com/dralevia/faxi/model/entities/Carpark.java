/*
 * Holds one car park row of the carpark table for ORMLite: an identifier pair, a name, an optional
 * position with a radius and commission, and several text columns kept as raw strings. The class
 * only stores and returns values, with no parsing or checks.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "carpark")
public class Carpark {

    /**
     * id and ido are NOT NULL, but neither is marked id = true, so ORMLite sees no id field for
     * this table.
     */
    @DatabaseField(columnName = "id", canBeNull = false) private int id;
    @DatabaseField(columnName = "ido", canBeNull = false) private int ido;
    /**
     * ts is a String here, unlike the long ts of ActiveJourney.
     */
    @DatabaseField(columnName = "ts", canBeNull = true) private String ts;
    @DatabaseField(columnName = "name", canBeNull = false) private String name;
    @DatabaseField(columnName = "lat", canBeNull = true) private Double lat;
    @DatabaseField(columnName = "lng", canBeNull = true) private Double lng;
    /**
     * json and prices hold text as given; nothing in this class parses it.
     */
    @DatabaseField(columnName = "json", canBeNull = true) private String json;
    @DatabaseField(columnName = "prices", canBeNull = true) private String prices;
    @DatabaseField(columnName = "passphrase", canBeNull = true) private String passphrase;
    @DatabaseField(columnName = "actiontype", canBeNull = true) private String actiontype;
    /**
     * radius is a primitive int, so an unset value reads as 0 rather than null, even though the
     * column allows null.
     */
    @DatabaseField(columnName = "radius", canBeNull = true) private int radius;
    /**
     * lat, lng and commission are boxed and nullable, so callers must check for null before
     * unboxing them.
     */
    @DatabaseField(columnName = "commission", canBeNull = true) private Double commission;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdo() {
        return ido;
    }

    public void setIdo(int ido) {
        this.ido = ido;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getPrices() {
        return prices;
    }

    public void setPrices(String prices) {
        this.prices = prices;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getActiontype() {
        return actiontype;
    }

    public void setActiontype(String actiontype) {
        this.actiontype = actiontype;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Double getCommission() {
        return commission;
    }

    public void setCommission(Double commission) {
        this.commission = commission;
    }
}
