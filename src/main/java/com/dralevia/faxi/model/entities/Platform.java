/*
 * Holds one platform entry as an ORMLite row of the platform table, built empty and filled through
 * its setters. Only pid, name, url, service and country have getters; sname, deflang, baseurl,
 * state, ts and json are written to the table but not read back through this class.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A server platform from /api/platform/list, filled field by field by ResponseParser.
 */
@DatabaseTable(tableName = "platform")
public class Platform {

    /**
     * pid is the only column marked required; as a primitive int it is 0 until setPid is called,
     * never null.
     */
    @DatabaseField(columnName = "pid", canBeNull = false)
    private int pid;

    @DatabaseField(columnName = "name", canBeNull = true)
    private String name;

    @DatabaseField(columnName = "sname", canBeNull = true)
    private String sname;

    @DatabaseField(columnName = "deflang", canBeNull = true)
    private String deflang;

    /**
     * Host without scheme; callers prefix "https://".
     */
    @DatabaseField(columnName = "url", canBeNull = true)
    private String url;

    /**
     * Stored next to url, but with no getter here, so any code that builds links from this class
     * uses url.
     */
    @DatabaseField(columnName = "baseurl", canBeNull = true)
    private String baseurl;

    @DatabaseField(columnName = "service", canBeNull = true)
    private String service;

    @DatabaseField(columnName = "state", canBeNull = true)
    private String state;

    /**
     * Kept as text, and never parsed or compared here.
     */
    @DatabaseField(columnName = "ts", canBeNull = true)
    private String ts;

    @DatabaseField(columnName = "country", canBeNull = true)
    private String country;

    /**
     * Holds whatever text the caller passes in; this class neither parses it nor checks it.
     */
    @DatabaseField(columnName = "json", canBeNull = true)
    private String json;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public void setDeflang(String deflang) {
        this.deflang = deflang;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
