package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place of the user in one organisation (ido): type "Home" for the user's home, or the
 * organisation's type for its workplace. Filled by Gson from the user's "places" list.
 */
@DatabaseTable(tableName = "place")
public class Place {

    @DatabaseField(canBeNull = false, columnName = "ido")
    @SerializedName("ido")
    private int ido;

    @DatabaseField(canBeNull = false, columnName = "type")
    @SerializedName("type")
    private String type;

    @DatabaseField(canBeNull = true, columnName = "lat")
    @SerializedName("lat")
    private Double lat;

    @DatabaseField(canBeNull = true, columnName = "lng")
    @SerializedName("lng")
    private Double lng;

    /**
     * URL-encoded by the server; callers decode it.
     */
    @DatabaseField(canBeNull = true, columnName = "address")
    @SerializedName("address")
    private String address;

    @DatabaseField(canBeNull = true, columnName = "city")
    @SerializedName("city")
    private String city;

    @DatabaseField(canBeNull = true, columnName = "postcode")
    @SerializedName("postcode")
    private String postcode;

    @DatabaseField(canBeNull = true, columnName = "country")
    @SerializedName("country")
    private String country;

    public int getIdo() {
        return ido;
    }

    public String getType() {
        return type;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCountry() {
        return country;
    }
}
