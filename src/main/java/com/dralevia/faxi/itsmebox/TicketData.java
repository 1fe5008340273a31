/*
 * Holds the parts of a ticket (user id, day, month, year, hour, minute, location, direction) as
 * plain strings. Each setter returns this, so a ticket can be built in one chain such as new
 * TicketData().setUserId(id).setDay("05").setMonth("03").
 */
package com.dralevia.faxi.itsmebox;

public class TicketData {
    /**
     * All parts are Strings and nothing here checks or formats them, so "05" and "5" are kept
     * exactly as given.
     */
    private String userId;
    private String day;
    private String month;
    private String year;
    private String hour;
    private String minute;
    private String location;
    private String direction;

    public String getUserId() {
        return userId;
    }

    public TicketData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getDay() {
        return day;
    }

    public TicketData setDay(String day) {
        this.day = day;
        return this;
    }

    public String getMonth() {
        return month;
    }

    public TicketData setMonth(String month) {
        this.month = month;
        return this;
    }

    public String getYear() {
        return year;
    }

    public TicketData setYear(String year) {
        this.year = year;
        return this;
    }

    public String getHour() {
        return hour;
    }

    public TicketData setHour(String hour) {
        this.hour = hour;
        return this;
    }

    public String getMinute() {
        return minute;
    }

    public TicketData setMinute(String minute) {
        this.minute = minute;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public TicketData setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getDirection() {
        return direction;
    }

    public TicketData setDirection(String direction) {
        this.direction = direction;
        return this;
    }
}
