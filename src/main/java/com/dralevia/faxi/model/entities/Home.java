package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Home of one community member in one organisation (ido). Filled by Gson from the user's "homes"
 * list; the column name and the JSON key are the same string for every field.
 */
@DatabaseTable(tableName = "home")
public class Home {

    /**
     * Numeric text; callers parse it with Integer.parseInt.
     */
    @DatabaseField(canBeNull = false, columnName = "uid")
    @SerializedName("uid")
    private String uid;

    @DatabaseField(canBeNull = false, columnName = "ido")
    @SerializedName("ido")
    private int ido;

    @DatabaseField(canBeNull = true, columnName = "uname")
    @SerializedName("uname")
    private String uname;

    @DatabaseField(canBeNull = true, columnName = "ufirstname")
    @SerializedName("ufirstname")
    private String ufirstname;

    @DatabaseField(canBeNull = true, columnName = "ulastname")
    @SerializedName("ulastname")
    private String ulastname;

    /**
     * Picture version; 0 means no picture.
     */
    @DatabaseField(canBeNull = true, columnName = "tspic")
    @SerializedName("tspic")
    private long tspic;

    /**
     * Non-empty for a verified driver.
     */
    @DatabaseField(canBeNull = true, columnName = "committed_driver", defaultValue = "")
    @SerializedName("committed_driver")
    private String committed_driver;

    @DatabaseField(canBeNull = true, columnName = "need")
    @SerializedName("need")
    private String need;

    @DatabaseField(canBeNull = true, columnName = "note")
    @SerializedName("note")
    private String note;

    /**
     * stats and ulastactive hold JSON text.
     */
    @DatabaseField(canBeNull = true, columnName = "stats")
    @SerializedName("stats")
    private String stats;

    @DatabaseField(canBeNull = true, columnName = "ulastactive")
    @SerializedName("ulastactive")
    private String ulastactive;

    @DatabaseField(canBeNull = true, columnName = "lat")
    @SerializedName("lat")
    private Double lat;

    @DatabaseField(canBeNull = true, columnName = "lng")
    @SerializedName("lng")
    private Double lng;

    /**
     * uhaveacar, usmoker and ugender are only read by the filter queries in UserHelper.
     */
    @DatabaseField(canBeNull = true, columnName = "uhaveacar")
    @SerializedName("uhaveacar")
    private String uhaveacar;

    @DatabaseField(canBeNull = true, columnName = "usmoker")
    @SerializedName("usmoker")
    private String usmoker;

    @DatabaseField(canBeNull = true, columnName = "ugender")
    @SerializedName("ugender")
    private String ugender;

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getUfirstname() {
        return ufirstname;
    }

    public String getUlastname() {
        return ulastname;
    }

    public long getTspic() {
        return tspic;
    }

    public String getCommitted_driver() {
        return committed_driver;
    }

    public String getNeed() {
        return need;
    }

    public String getNote() {
        return note;
    }

    public String getStats() {
        return stats;
    }

    public String getUlastactive() {
        return ulastactive;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
