/*
 * Holds one organisation record that ORMLite maps to the organisation table and that Gson can fill
 * from JSON or write to JSON, with a plain getter and setter for each column. Most text columns
 * allow null. The id, fastcode, name, postcode, rcode, selected, currency and type columns are
 * declared NOT NULL, and several of them have column defaults. The carparks list is the one field
 * with no column mapping, so it moves only through JSON and ORMLite never writes it to the table
 * or reads it back. toString returns the name, so code that turns the object into text shows it by
 * name.
 */
package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "organisation")
public class Organisation extends Entity {

    /**
     * Declared NOT NULL but not marked id = true, so ORMLite does not treat this column as the
     * key. An object that was never given an id holds 0.
     */
    @DatabaseField(columnName = "id", canBeNull = false)
    private int id;

    @DatabaseField(columnName = "address1", canBeNull = true)
    private String address1;

    @DatabaseField(columnName = "address2", canBeNull = true)
    private String address2;

    /**
     * idpltf declares a column default of 0, the same value a Java int field holds before anything
     * sets it.
     */
    @DatabaseField(columnName = "idpltf", canBeNull = true, defaultValue = "0")
    private int idpltf;

    /**
     * fastcode, name, postcode and rcode are NOT NULL text columns, each with a declared column
     * default.
     */
    @DatabaseField(columnName = "fastcode", canBeNull = false, defaultValue = "")
    private String fastcode;

    /**
     * lat and lng are kept as nullable strings. Nothing in this class parses them or checks their
     * range, so any text set here is stored as it is.
     */
    @DatabaseField(columnName = "lat", canBeNull = true)
    private String lat;

    @DatabaseField(columnName = "lng", canBeNull = true)
    private String lng;

    @DatabaseField(columnName = "name", canBeNull = false, defaultValue = "")
    private String name;

    /**
     * ojson and custom_fields are held as raw strings that this class never parses, so whatever
     * structure they carry is handled only by the code that reads them.
     */
    @DatabaseField(columnName = "ojson", canBeNull = true)
    private String ojson;

    @DatabaseField(columnName = "postcode", canBeNull = false, defaultValue = "")
    private String postcode;

    @DatabaseField(columnName = "rcode", canBeNull = false, defaultValue = "")
    private String rcode;

    @DatabaseField(columnName = "restriction", canBeNull = true)
    private String restriction;

    @DatabaseField(columnName = "city", canBeNull = true)
    private String city;

    @DatabaseField(columnName = "tspic", canBeNull = true)
    private long tspic;

    @DatabaseField(columnName = "note", canBeNull = true)
    private String note;

    @DatabaseField(columnName = "country", canBeNull = true)
    private String country;
    @DatabaseField(columnName = "email", canBeNull = true)
    private String email;
    @DatabaseField(columnName = "domain", canBeNull = true)
    private String domain;
    @DatabaseField(columnName = "phone", canBeNull = true)
    private String phone;
    @DatabaseField(columnName = "rightprofile", canBeNull = true)
    private String rightprofile;
    @DatabaseField(columnName = "ounote", canBeNull = true)
    private String ounote;

    @DatabaseField(columnName = "count", canBeNull = true)
    private int count;

    @DatabaseField(columnName = "custom_fields", canBeNull = true)
    private String custom_fields;

    /**
     * selected is a persisted NOT NULL column, so its value is saved with the row rather than
     * living only in memory.
     */
    @DatabaseField(columnName = "selected", canBeNull = false)
    private boolean selected;

    /**
     * The column default for currency is the ISO 4217 code GBP. A Java object built with new still
     * starts with null here until a setter or a loader fills it.
     */
    @DatabaseField(columnName = "currency", canBeNull = false, defaultValue = "GBP")
    private String currency;
    /**
     * type is NOT NULL with no default, so it has to hold a value before the row is inserted, or
     * the database rejects the insert.
     */
    @DatabaseField(columnName = "type", canBeNull = false)
    private String type;

    public String getRightprofile() {
        return rightprofile;
    }

    public void setRightprofile(String rightprofile) {
        this.rightprofile = rightprofile;
    }

    /**
     * Returns the name field unchanged, with no fallback text, so an object whose name was never
     * set converts to null.
     */
    public String toString() {
        return name;
    }

    public String getEmail() {

        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOunote() {
        return ounote;
    }

    public void setOunote(String ounote) {
        this.ounote = ounote;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFastcode() {
        return fastcode;
    }

    public void setFastcode(String fastcode) {
        this.fastcode = fastcode;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIdpltf() {
        return idpltf;
    }

    public void setIdpltf(int idpltf) {
        this.idpltf = idpltf;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOjson() {
        return ojson;
    }

    public void setOjson(String ojson) {
        this.ojson = ojson;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRcode() {
        return rcode;
    }

    public void setRcode(String rcode) {
        this.rcode = rcode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getRestriction() {
        return restriction;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @SerializedName("carparks")
    private List<Carpark> carparks;

    public List<Carpark> getCarparks() {
        return carparks;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getCarparks.
     */
    public void setCarparks(List<Carpark> carparks) {
        this.carparks = carparks;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTspic() {
        return tspic;
    }

    public void setTspic(int tspic) {
        this.tspic = tspic;
    }

    public String getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(String custom_fields) {
        this.custom_fields = custom_fields;
    }
}
