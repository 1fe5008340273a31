/*
 * Stores a weekly schedule for one oid as a single row of the traveltimes table. For each day from
 * Monday to Sunday it keeps a leave time, a return time and an on flag. Every day column is a NOT
 * NULL string with a column default, and each field carries a Gson name equal to its column name,
 * so the JSON form and the table use the same keys. The accessors only get and set the strings,
 * and nothing here parses the times, checks their order or validates the flags.
 */
package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A new object built in Java starts with null strings and oid 0. The defaults declared below apply
 * only to the table definition.
 */
@DatabaseTable(tableName = "traveltimes")
public class TravelTimes {

	/**
	 * oid is the ORMLite id column, so each oid has at most one row, and DAO lookups by id go
	 * through this field. Its declared default is 0.
	 */
	@DatabaseField(columnName = "oid", id = true, canBeNull = false, defaultValue = "0")
	private int oid;

	/**
	 * Leave times default to 09:00:00 in the column definition, written as hour:minute:second
	 * text. The setters accept any string, so a different format is stored unchanged.
	 */
	@DatabaseField(columnName = "mon_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("mon_leave")
	private String mon_leave;

	/**
	 * Return times default to 17:00:00. Nothing compares them with the leave time, so a return
	 * earlier than the leave is accepted.
	 */
	@DatabaseField(columnName = "mon_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("mon_return")
	private String mon_return;

	/**
	 * The day flag is text rather than a boolean, with a declared default of N. Any other value is
	 * stored exactly as given.
	 */
	@DatabaseField(columnName = "mon_on", canBeNull = false, defaultValue = "N")
	@SerializedName("mon_on")
	private String mon_on;

	/**
	 * Tuesday through Sunday repeat the same three-column pattern with the same defaults. A change
	 * to one day's format has to be made on all seven days to keep rows consistent.
	 */
	@DatabaseField(columnName = "tue_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("tue_leave")
	private String tue_leave;

	@DatabaseField(columnName = "tue_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("tue_return")
	private String tue_return;

	@DatabaseField(columnName = "tue_on", canBeNull = false, defaultValue = "N")
	@SerializedName("tue_on")
	private String tue_on;

	@DatabaseField(columnName = "wed_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("wed_leave")
	private String wed_leave;

	@DatabaseField(columnName = "wed_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("wed_return")
	private String wed_return;

	@DatabaseField(columnName = "wed_on", canBeNull = false, defaultValue = "N")
	@SerializedName("wed_on")
	private String wed_on;

	@DatabaseField(columnName = "thu_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("thu_leave")
	private String thu_leave;

	@DatabaseField(columnName = "thu_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("thu_return")
	private String thu_return;

	@DatabaseField(columnName = "thu_on", canBeNull = false, defaultValue = "N")
	@SerializedName("thu_on")
	private String thu_on;

	@DatabaseField(columnName = "fri_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("fri_leave")
	private String fri_leave;

	@DatabaseField(columnName = "fri_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("fri_return")
	private String fri_return;

	@DatabaseField(columnName = "fri_on", canBeNull = false, defaultValue = "N")
	@SerializedName("fri_on")
	private String fri_on;

	@DatabaseField(columnName = "sat_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("sat_leave")
	private String sat_leave;

	@DatabaseField(columnName = "sat_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("sat_return")
	private String sat_return;

	@DatabaseField(columnName = "sat_on", canBeNull = false, defaultValue = "N")
	@SerializedName("sat_on")
	private String sat_on;

	@DatabaseField(columnName = "sun_leave", canBeNull = false, defaultValue = "09:00:00")
	@SerializedName("sun_leave")
	private String sun_leave;

	@DatabaseField(columnName = "sun_return", canBeNull = false, defaultValue = "17:00:00")
	@SerializedName("sun_return")
	private String sun_return;

	@DatabaseField(columnName = "sun_on", canBeNull = false, defaultValue = "N")
	@SerializedName("sun_on")
	private String sun_on;

	public int getOid() {
		return oid;
	}

	public void setOid(int oid) {
		this.oid = oid;
	}

	/**
	 * Each getter returns the raw stored string for its day, with no parsing or fallback.
	 */
	public String getMon_leave() {
		return mon_leave;
	}

	/**
	 * Each setter assigns without any check. Passing null leaves a value that the NOT NULL column
	 * refuses when the row is written.
	 */
	public void setMon_leave(String mon_leave) {
		this.mon_leave = mon_leave;
	}

	public String getMon_return() {
		return mon_return;
	}

	public void setMon_return(String mon_return) {
		this.mon_return = mon_return;
	}

	public String getMon_on() {
		return mon_on;
	}

	public void setMon_on(String mon_on) {
		this.mon_on = mon_on;
	}

	public String getTue_leave() {
		return tue_leave;
	}

	public void setTue_leave(String tue_leave) {
		this.tue_leave = tue_leave;
	}

	public String getTue_return() {
		return tue_return;
	}

	public void setTue_return(String tue_return) {
		this.tue_return = tue_return;
	}

	public String getTue_on() {
		return tue_on;
	}

	public void setTue_on(String tue_on) {
		this.tue_on = tue_on;
	}

	public String getWed_leave() {
		return wed_leave;
	}

	public void setWed_leave(String wed_leave) {
		this.wed_leave = wed_leave;
	}

	public String getWed_return() {
		return wed_return;
	}

	public void setWed_return(String wed_return) {
		this.wed_return = wed_return;
	}

	public String getWed_on() {
		return wed_on;
	}

	public void setWed_on(String wed_on) {
		this.wed_on = wed_on;
	}

	public String getThu_leave() {
		return thu_leave;
	}

	public void setThu_leave(String thu_leave) {
		this.thu_leave = thu_leave;
	}

	public String getThu_return() {
		return thu_return;
	}

	public void setThu_return(String thu_return) {
		this.thu_return = thu_return;
	}

	public String getThu_on() {
		return thu_on;
	}

	public void setThu_on(String thu_on) {
		this.thu_on = thu_on;
	}

	public String getFri_leave() {
		return fri_leave;
	}

	public void setFri_leave(String fri_leave) {
		this.fri_leave = fri_leave;
	}

	public String getFri_return() {
		return fri_return;
	}

	public void setFri_return(String fri_return) {
		this.fri_return = fri_return;
	}

	public String getFri_on() {
		return fri_on;
	}

	public void setFri_on(String fri_on) {
		this.fri_on = fri_on;
	}

	public String getSat_leave() {
		return sat_leave;
	}

	public void setSat_leave(String sat_leave) {
		this.sat_leave = sat_leave;
	}

	public String getSat_return() {
		return sat_return;
	}

	public void setSat_return(String sat_return) {
		this.sat_return = sat_return;
	}

	public String getSat_on() {
		return sat_on;
	}

	public void setSat_on(String sat_on) {
		this.sat_on = sat_on;
	}

	public String getSun_leave() {
		return sun_leave;
	}

	public void setSun_leave(String sun_leave) {
		this.sun_leave = sun_leave;
	}

	public String getSun_return() {
		return sun_return;
	}

	public void setSun_return(String sun_return) {
		this.sun_return = sun_return;
	}

	/**
	 * getSun_on returns the flag text exactly as JSON or the table supplied it, so callers read
	 * the same value the other days would give them.
	 */
	public String getSun_on() {
		return sun_on;
	}

	public void setSun_on(String sun_on) {
		this.sun_on = sun_on;
	}

}
