/*
 * Holds a day label and the arrive and leave times as strings, all starting empty so data bindings
 * never read null. The formatted getters pass the raw time to InternationalisationHelper in the
 * short DateFormat style on each read, while the plain getters return the stored value unchanged.
 */
package com.dralevia.faxi.model.ui;

import com.dralevia.faxi.utils.InternationalisationHelper;

import java.text.DateFormat;

public class FTPDataBindingHelper {

    private String day;
    private String arriveTime;
    private String leaveTime;

    public FTPDataBindingHelper() {
        day = "";
        arriveTime = "";
        leaveTime = "";
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public String getArriveTimeFormatted() {
        return InternationalisationHelper.formatTimeHHMM(arriveTime, DateFormat.SHORT);
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getLeaveTime() {
        return leaveTime;
    }

    public String getLeaveTimeFormatted() {
        return InternationalisationHelper.formatTimeHHMM(leaveTime, DateFormat.SHORT);
    }

    public void setLeaveTime(String leaveTime) {
        this.leaveTime = leaveTime;
    }
}
