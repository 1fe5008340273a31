/*
 * Holds a weekly schedule of arrive and leave times and an on/off switch for each of the seven
 * days, plus a second copy of the same values that serves as a baseline. Values come in either
 * from a TravelTimes record through fillUserWorkingHours or one day at a time through setValues;
 * setDefaultValues then copies the current values into the baseline. The three check methods
 * compare the current values against the baseline to report whether the switches, the times or
 * either of them have changed. The time getters fall back to the baseline time when a day's
 * current time is an empty string. Times are kept as text, and setValues writes them as
 * zero-padded hours and minutes joined by a colon.
 */
package com.dralevia.faxi.model.ui;

import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.utils.InternationalisationHelper;

import java.util.Locale;

/**
 * Only the two narrower checks, the formatted time getters, and the switch and baseline getters
 * are public. The constructor and every setter are package-private, so state can only be changed
 * from code in the same package.
 */
public class TTVDataBindingHelper {

    /**
     * Current times per day, kept as text. The constructor sets each one to an empty string, which
     * the getters treat as not set and replace with the matching baseline time. These fields must
     * stay non-null, since the getters call length() and the checks call equals() on them.
     */
    private String mondayArriveAt;
    private String mondayLeaveAt;
    private String tuesdayArriveAt;
    private String tuesdayLeaveAt;
    private String wednesdayArriveAt;
    private String wednesdayLeaveAt;
    private String thursdayArriveAt;
    private String thursdayLeaveAt;
    private String fridayArriveAt;
    private String fridayLeaveAt;
    private String saturdayArriveAt;
    private String saturdayLeaveAt;
    private String sundayArriveAt;
    private String sundayLeaveAt;

    /**
     * Current on/off state per day. These start true for Monday to Friday and false for Saturday
     * and Sunday.
     */
    private boolean mondaySwitchOn;
    private boolean tuesdaySwitchOn;
    private boolean wednesdaySwitchOn;
    private boolean thursdaySwitchOn;
    private boolean fridaySwitchOn;
    private boolean saturdaySwitchOn;
    private boolean sundaySwitchOn;

    /**
     * Baseline switch states, compared against the current ones by checkIfEdited and
     * checkIfSwitchAreChanged. They match the current values at construction and are overwritten
     * by setDefaultValues.
     */
    private boolean defaultMondaySwitchOn;
    private boolean defaultTuesdaySwitchOn;
    private boolean defaultWednesdaySwitchOn;
    private boolean defaultThursdaySwitchOn;
    private boolean defaultFridaySwitchOn;
    private boolean defaultSaturdaySwitchOn;
    private boolean defaultSundaySwitchOn;

    /**
     * Baseline times, each starting as "09:00" or "17:00". They are the comparison point for the
     * time checks and also the fallback the getters return while a current time is empty.
     */
    private String defaultMondayArrive;
    private String defaultMondayLeave;
    private String defaultTuesdayArrive;

    private String defaultTuesdayLeave;
    private String defaultWednesdayArrive;
    private String defaultWednesdayLeave;
    private String defaultThursdayArrive;
    private String defaultThursdayLeave;
    private String defaultFridayArrive;
    private String defaultFridayLeave;
    private String defaultSaturdayArrive;
    private String defaultSaturdayLeave;
    private String defaultSundayArrive;
    private String defaultSundayLeave;

    /**
     * Starts with empty current times but non-empty baseline times, so a new instance reports its
     * times as edited. For example, checkIfTimeIsEdited compares "" with "09:00" for Monday's
     * arrival and returns true. checkIfSwitchAreChanged returns false, because the switches and
     * baseline switches start equal.
     */
    TTVDataBindingHelper() {
        mondayArriveAt = "";
        mondayLeaveAt = "";
        tuesdayArriveAt = "";
        tuesdayLeaveAt = "";
        wednesdayArriveAt = "";
        wednesdayLeaveAt = "";
        thursdayArriveAt = "";
        thursdayLeaveAt = "";
        fridayArriveAt = "";
        fridayLeaveAt = "";
        saturdayArriveAt = "";
        saturdayLeaveAt = "";
        sundayArriveAt = "";
        sundayLeaveAt = "";

        mondaySwitchOn = true;
        tuesdaySwitchOn = true;
        wednesdaySwitchOn = true;
        thursdaySwitchOn = true;
        fridaySwitchOn = true;
        saturdaySwitchOn = false;
        sundaySwitchOn = false;

        defaultMondaySwitchOn = true;
        defaultTuesdaySwitchOn = true;
        defaultWednesdaySwitchOn = true;
        defaultThursdaySwitchOn = true;
        defaultFridaySwitchOn = true;
        defaultSaturdaySwitchOn = false;
        defaultSundaySwitchOn = false;

        defaultMondayArrive = "09:00";
        defaultMondayLeave = "17:00";

        defaultTuesdayArrive = "09:00";
        defaultTuesdayLeave = "17:00";

        defaultWednesdayArrive = "09:00";
        defaultWednesdayLeave = "17:00";

        defaultThursdayArrive = "09:00";
        defaultThursdayLeave = "17:00";

        defaultFridayArrive = "09:00";
        defaultFridayLeave = "17:00";

        defaultSaturdayArrive = "09:00";
        defaultSaturdayLeave = "17:00";

        defaultSundayArrive = "09:00";
        defaultSundayLeave = "17:00";
    }

    /**
     * Returns true as soon as any one of the seven switches or fourteen times differs from its
     * baseline, stopping at the first difference found. It covers both checkIfSwitchAreChanged and
     * checkIfTimeIsEdited in one expression. Times are compared as raw fields, not through the
     * getters, so an empty current time counts as different from a non-empty baseline even though
     * its getter would show the baseline.
     */
    boolean checkIfEdited() {
        return defaultMondaySwitchOn != mondaySwitchOn
                || defaultTuesdaySwitchOn != tuesdaySwitchOn
                || defaultWednesdaySwitchOn != wednesdaySwitchOn
                || defaultThursdaySwitchOn != thursdaySwitchOn
                || defaultFridaySwitchOn != fridaySwitchOn
                || defaultSaturdaySwitchOn != saturdaySwitchOn
                || defaultSundaySwitchOn != sundaySwitchOn
                || !mondayArriveAt.equals(defaultMondayArrive)
                || !mondayLeaveAt.equals(defaultMondayLeave)
                || !tuesdayArriveAt.equals(defaultTuesdayArrive)
                || !tuesdayLeaveAt.equals(defaultTuesdayLeave)
                || !wednesdayArriveAt.equals(defaultWednesdayArrive)
                || !wednesdayLeaveAt.equals(defaultWednesdayLeave)
                || !thursdayArriveAt.equals(defaultThursdayArrive)
                || !thursdayLeaveAt.equals(defaultThursdayLeave)
                || !fridayArriveAt.equals(defaultFridayArrive)
                || !fridayLeaveAt.equals(defaultFridayLeave)
                || !saturdayArriveAt.equals(defaultSaturdayArrive)
                || !saturdayLeaveAt.equals(defaultSaturdayLeave)
                || !sundayArriveAt.equals(defaultSundayArrive)
                || !sundayLeaveAt.equals(defaultSundayLeave);
    }

    /**
     * Compares only the seven switches with their baselines and ignores any change to the times.
     */
    public boolean checkIfSwitchAreChanged() {
        return  defaultMondaySwitchOn != mondaySwitchOn
                || defaultTuesdaySwitchOn != tuesdaySwitchOn
                || defaultWednesdaySwitchOn != wednesdaySwitchOn
                || defaultThursdaySwitchOn != thursdaySwitchOn
                || defaultFridaySwitchOn != fridaySwitchOn
                || defaultSaturdaySwitchOn != saturdaySwitchOn
                || defaultSundaySwitchOn != sundaySwitchOn;
    }

    /**
     * Compares the fourteen raw time strings with their baselines by exact string equality, so
     * "9:00" and "09:00" count as different values.
     */
    public boolean checkIfTimeIsEdited() {
        return  !mondayArriveAt.equals(defaultMondayArrive)
                || !mondayLeaveAt.equals(defaultMondayLeave)
                || !tuesdayArriveAt.equals(defaultTuesdayArrive)
                || !tuesdayLeaveAt.equals(defaultTuesdayLeave)
                || !wednesdayArriveAt.equals(defaultWednesdayArrive)
                || !wednesdayLeaveAt.equals(defaultWednesdayLeave)
                || !thursdayArriveAt.equals(defaultThursdayArrive)
                || !thursdayLeaveAt.equals(defaultThursdayLeave)
                || !fridayArriveAt.equals(defaultFridayArrive)
                || !fridayLeaveAt.equals(defaultFridayLeave)
                || !saturdayArriveAt.equals(defaultSaturdayArrive)
                || !saturdayLeaveAt.equals(defaultSaturdayLeave)
                || !sundayArriveAt.equals(defaultSundayArrive)
                || !sundayLeaveAt.equals(defaultSundayLeave);
    }

    /**
     * Stores one day's arrive and leave times, built from hour and minute numbers, and reports
     * whether that day changed. It returns false and writes nothing when both formatted strings
     * already equal the stored fields. Otherwise it overwrites both fields and returns true, even
     * if only one of the two differed. No range check is made on the numbers, so any int is
     * formatted as given.
     */
    boolean setValues(TravelTimesView2.TravelTimesDay what, int arriveHours, int arriveMinutes, int leaveHours, int leaveMinutes) {
        // Pads each number to at least two digits: hours 8 and minutes 5 give "08:05", while 17
        // and 30 give "17:30". The equality checks below depend on this exact form matching what
        // is stored.
        String arriveAt = String.format(Locale.getDefault(),"%02d:%02d", arriveHours, arriveMinutes);
        String leaveAt = String.format(Locale.getDefault(),"%02d:%02d", leaveHours, leaveMinutes);

        // Only the chosen day's two fields are read and possibly written; the other six days are
        // left as they were.
        switch (what) {
            case MONDAY:
                // Compares with the raw fields rather than the getters. If mondayArriveAt is still
                // "" and the input formats to "09:00", the equality fails, so both fields are
                // written and true is returned even though getMondayArriveAt already showed
                // "09:00".
                if (mondayArriveAt.equals(arriveAt) && mondayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setMondayArriveAt(arriveAt);
                    setMondayLeaveAt(leaveAt);
                    return true;
                }
            case TUESDAY:
                if (tuesdayArriveAt.equals(arriveAt) && tuesdayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setTuesdayArriveAt(arriveAt);
                    setTuesdayLeaveAt(leaveAt);
                    return true;
                }
            case WEDNESDAY:
                if (wednesdayArriveAt.equals(arriveAt) && wednesdayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setWednesdayArriveAt(arriveAt);
                    setWednesdayLeaveAt(leaveAt);
                    return true;
                }
            case THURSDAY:
                if (thursdayArriveAt.equals(arriveAt) && thursdayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setThursdayArriveAt(arriveAt);
                    setThursdayLeaveAt(leaveAt);
                    return true;
                }
            case FRIDAY:
                if (fridayArriveAt.equals(arriveAt) && fridayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setFridayArriveAt(arriveAt);
                    setFridayLeaveAt(leaveAt);
                    return true;
                }
            case SATURDAY:
                if (saturdayArriveAt.equals(arriveAt) && saturdayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setSaturdayArriveAt(arriveAt);
                    setSaturdayLeaveAt(leaveAt);
                    return true;
                }
            case SUNDAY:
                if (sundayArriveAt.equals(arriveAt) && sundayLeaveAt.equals(leaveAt)) {
                    return false;
                } else {
                    setSundayArriveAt(arriveAt);
                    setSundayLeaveAt(leaveAt);
                    return true;
                }
            // Any day constant not listed above changes nothing and reports no change. A null day
            // would throw NullPointerException at the switch before reaching this case.
            default:
                return false;
        }
    }

    /**
     * Makes the current state the new baseline by copying all fourteen times and seven switches.
     * After this, all three checks return false until a setter or setValues changes something. If
     * a current time is still empty when this runs, its baseline also becomes empty, and its
     * getter then returns "" instead of a fallback time.
     */
    void setDefaultValues() {
        defaultMondayArrive = mondayArriveAt;
        defaultMondayLeave = mondayLeaveAt;
        defaultTuesdayArrive = tuesdayArriveAt;
        defaultTuesdayLeave = tuesdayLeaveAt;
        defaultWednesdayArrive = wednesdayArriveAt;
        defaultWednesdayLeave = wednesdayLeaveAt;
        defaultThursdayArrive = thursdayArriveAt;
        defaultThursdayLeave = thursdayLeaveAt;
        defaultFridayArrive = fridayArriveAt;
        defaultFridayLeave = fridayLeaveAt;
        defaultSaturdayArrive = saturdayArriveAt;
        defaultSaturdayLeave = saturdayLeaveAt;
        defaultSundayArrive = sundayArriveAt;
        defaultSundayLeave = sundayLeaveAt;
        defaultMondaySwitchOn = mondaySwitchOn;
        defaultTuesdaySwitchOn = tuesdaySwitchOn;
        defaultWednesdaySwitchOn = wednesdaySwitchOn;
        defaultThursdaySwitchOn = thursdaySwitchOn;
        defaultFridaySwitchOn = fridaySwitchOn;
        defaultSaturdaySwitchOn = saturdaySwitchOn;
        defaultSundaySwitchOn = sundaySwitchOn;
    }

    /**
     * Loads a week from a TravelTimes record into the current fields only and leaves the baseline
     * untouched. Checks run right after this therefore compare the loaded values with the earlier
     * baseline; calling setDefaultValues afterwards makes the loaded values the baseline. Every
     * getter result must be non-null: the switch lines call equals on it, and a null time would
     * later make the getters throw.
     */
    void fillUserWorkingHours(TravelTimes ttFromServer) {
        // Each day's leave value goes into that day's arrive field, and its return value goes into
        // that day's leave field.
        setMondayArriveAt(ttFromServer.getMon_leave());
        setMondayLeaveAt(ttFromServer.getMon_return());

        setTuesdayArriveAt(ttFromServer.getTue_leave());
        setTuesdayLeaveAt(ttFromServer.getTue_return());

        setWednesdayArriveAt(ttFromServer.getWed_leave());
        setWednesdayLeaveAt(ttFromServer.getWed_return());

        setThursdayArriveAt(ttFromServer.getThu_leave());
        setThursdayLeaveAt(ttFromServer.getThu_return());

        setFridayArriveAt(ttFromServer.getFri_leave());
        setFridayLeaveAt(ttFromServer.getFri_return());

        setSaturdayArriveAt(ttFromServer.getSat_leave());
        setSaturdayLeaveAt(ttFromServer.getSat_return());

        setSundayArriveAt(ttFromServer.getSun_leave());
        setSundayLeaveAt(ttFromServer.getSun_return());

        // A switch is on only when the record holds exactly "Y"; any other text, such as "y",
        // turns it off.
        setMondaySwitchOn(ttFromServer.getMon_on().equals("Y"));
        setTuesdaySwitchOn(ttFromServer.getTue_on().equals("Y"));
        setWednesdaySwitchOn(ttFromServer.getWed_on().equals("Y"));
        setThursdaySwitchOn(ttFromServer.getThu_on().equals("Y"));
        setFridaySwitchOn(ttFromServer.getFri_on().equals("Y"));
        setSaturdaySwitchOn(ttFromServer.getSat_on().equals("Y"));
        setSundaySwitchOn(ttFromServer.getSun_on().equals("Y"));
    }

    /**
     * Falls back to the baseline only when the stored text is empty; any non-empty text, formatted
     * or not, is returned as stored. For example, with mondayArriveAt "" and a baseline of
     * "09:00", this returns "09:00".
     */
    String getMondayArriveAt() {
        return mondayArriveAt.length() != 0 ? mondayArriveAt : defaultMondayArrive;
    }

    /**
     * Applies the same empty-text fallback as getMondayArriveAt, then passes the chosen string to
     * InternationalisationHelper.formatTimeHHMM with the argument 3. The other days' formatted
     * getters follow the same pattern.
     */
    public String getMondayArriveAtFormatted() {
        return mondayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(mondayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultMondayArrive, 3);
    }

    /**
     * Stores the value as given, with no validation. setValues and fillUserWorkingHours write
     * through this setter and the other day setters.
     */
    void setMondayArriveAt(String mondayArriveAt) {
        this.mondayArriveAt = mondayArriveAt;
    }

    String getMondayLeaveAt() {
        return mondayLeaveAt.length() != 0 ? mondayLeaveAt : defaultMondayLeave;
    }

    public String getMondayLeaveAtFormatted() {
        return mondayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(mondayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultMondayLeave, 3);
    }

    void setMondayLeaveAt(String mondayLeaveAt) {
        this.mondayLeaveAt = mondayLeaveAt;
    }

    String getTuesdayArriveAt() {
        return tuesdayArriveAt.length() != 0 ? tuesdayArriveAt : defaultTuesdayArrive;
    }

    public String getTuesdayArriveAtFormatted() {
        return tuesdayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(tuesdayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultTuesdayArrive, 3);
    }

    void setTuesdayArriveAt(String tuesdayArriveAt) {
        this.tuesdayArriveAt = tuesdayArriveAt;
    }

    String getTuesdayLeaveAt() {
        return tuesdayLeaveAt.length() != 0 ? tuesdayLeaveAt : defaultTuesdayLeave;
    }

    public String getTuesdayLeaveAtFormatted() {
        return tuesdayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(tuesdayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultTuesdayLeave, 3);
    }

    void setTuesdayLeaveAt(String tuesdayLeaveAt) {
        this.tuesdayLeaveAt = tuesdayLeaveAt;
    }

    String getWednesdayArriveAt() {
        return wednesdayArriveAt.length() != 0 ? wednesdayArriveAt : defaultWednesdayArrive;
    }

    public String getWednesdayArriveAtFormatted() {
        return wednesdayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(wednesdayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultWednesdayArrive, 3);
    }

    void setWednesdayArriveAt(String wednesdayArriveAt) {
        this.wednesdayArriveAt = wednesdayArriveAt;
    }

    String getWednesdayLeaveAt() {
        return wednesdayLeaveAt.length() != 0 ? wednesdayLeaveAt : defaultWednesdayLeave;
    }

    public String getWednesdayLeaveAtFormatted() {
        return wednesdayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(wednesdayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultWednesdayLeave, 3);
    }

    void setWednesdayLeaveAt(String wednesdayLeaveAt) {
        this.wednesdayLeaveAt = wednesdayLeaveAt;
    }

    String getThursdayArriveAt() {
        return thursdayArriveAt.length() != 0 ? thursdayArriveAt : defaultThursdayArrive;
    }

    public String getThursdayArriveAtFormatted() {
        return thursdayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(thursdayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultThursdayArrive, 3);
    }

    void setThursdayArriveAt(String thursdayArriveAt) {
        this.thursdayArriveAt = thursdayArriveAt;
    }

    String getThursdayLeaveAt() {
        return thursdayLeaveAt.length() != 0 ? thursdayLeaveAt : defaultThursdayLeave;
    }

    public String getThursdayLeaveAtFormatted() {
        return thursdayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(thursdayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultThursdayLeave, 3);
    }

    void setThursdayLeaveAt(String thursdayLeaveAt) {
        this.thursdayLeaveAt = thursdayLeaveAt;
    }

    String getFridayArriveAt() {
        return fridayArriveAt.length() != 0 ? fridayArriveAt : defaultFridayArrive;
    }

    public String getFridayArriveAtFormatted() {
        return fridayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(fridayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultFridayArrive, 3);
    }

    void setFridayArriveAt(String fridayArriveAt) {
        this.fridayArriveAt = fridayArriveAt;
    }

    String getFridayLeaveAt() {
        return fridayLeaveAt.length() != 0 ? fridayLeaveAt : defaultFridayLeave;
    }

    public String getFridayLeaveAtFormatted() {
        return fridayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(fridayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultFridayLeave, 3);
    }

    void setFridayLeaveAt(String fridayLeaveAt) {
        this.fridayLeaveAt = fridayLeaveAt;
    }

    String getSaturdayArriveAt() {
        return saturdayArriveAt.length() != 0 ? saturdayArriveAt : defaultSaturdayArrive;
    }

    public String getSaturdayArriveAtFormatted() {
        return saturdayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(saturdayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultSaturdayArrive, 3);
    }

    void setSaturdayArriveAt(String saturdayArriveAt) {
        this.saturdayArriveAt = saturdayArriveAt;
    }

    String getSaturdayLeaveAt() {
        return saturdayLeaveAt.length() != 0 ? saturdayLeaveAt : defaultSaturdayLeave;
    }

    public String getSaturdayLeaveAtFormatted() {
        return saturdayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(saturdayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultSaturdayLeave, 3);
    }

    void setSaturdayLeaveAt(String saturdayLeaveAt) {
        this.saturdayLeaveAt = saturdayLeaveAt;
    }

    String getSundayArriveAt() {
        return sundayArriveAt.length() != 0 ? sundayArriveAt : defaultSundayArrive;
    }

    public String getSundayArriveAtFormatted() {
        return sundayArriveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(sundayArriveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultSundayArrive, 3);
    }

    void setSundayArriveAt(String sundayArriveAt) {
        this.sundayArriveAt = sundayArriveAt;
    }

    /**
     * Sunday follows the same empty-to-baseline rule as every other day. If setDefaultValues ran
     * while sundayLeaveAt was empty, both values are "" and this returns "".
     */
    String getSundayLeaveAt() {
        return sundayLeaveAt.length() != 0 ? sundayLeaveAt : defaultSundayLeave;
    }

    public String getSundayLeaveAtFormatted() {
        return sundayLeaveAt.length() != 0 ? InternationalisationHelper.formatTimeHHMM(sundayLeaveAt, 3) : InternationalisationHelper.formatTimeHHMM(defaultSundayLeave, 3);
    }

    void setSundayLeaveAt(String sundayLeaveAt) {
        this.sundayLeaveAt = sundayLeaveAt;
    }

    /**
     * Returns the current switch state directly. Unlike the time getters there is no fallback,
     * because a boolean has no empty value.
     */
    public boolean isMondaySwitchOn() {
        return mondaySwitchOn;
    }

    /**
     * Sets only the current state and leaves the baseline as it was, so checkIfSwitchAreChanged
     * reports true once this value differs from defaultMondaySwitchOn.
     */
    void setMondaySwitchOn(boolean mondaySwitchOn) {
        this.mondaySwitchOn = mondaySwitchOn;
    }

    public boolean isTuesdaySwitchOn() {
        return tuesdaySwitchOn;
    }

    void setTuesdaySwitchOn(boolean tuesdaySwitchOn) {
        this.tuesdaySwitchOn = tuesdaySwitchOn;
    }

    public boolean isWednesdaySwitchOn() {
        return wednesdaySwitchOn;
    }

    void setWednesdaySwitchOn(boolean wednesdaySwitchOn) {
        this.wednesdaySwitchOn = wednesdaySwitchOn;
    }

    public boolean isThursdaySwitchOn() {
        return thursdaySwitchOn;
    }

    void setThursdaySwitchOn(boolean thursdaySwitchOn) {
        this.thursdaySwitchOn = thursdaySwitchOn;
    }

    public boolean isFridaySwitchOn() {
        return fridaySwitchOn;
    }

    void setFridaySwitchOn(boolean fridaySwitchOn) {
        this.fridaySwitchOn = fridaySwitchOn;
    }

    public boolean isSaturdaySwitchOn() {
        return saturdaySwitchOn;
    }

    void setSaturdaySwitchOn(boolean saturdaySwitchOn) {
        this.saturdaySwitchOn = saturdaySwitchOn;
    }

    public boolean isSundaySwitchOn() {
        return sundaySwitchOn;
    }

    void setSundaySwitchOn(boolean sundaySwitchOn) {
        this.sundaySwitchOn = sundaySwitchOn;
    }

    /**
     * Baseline switch getters and setters follow. Changing a baseline through these setters
     * changes what checkIfEdited and checkIfSwitchAreChanged report without touching the current
     * state.
     */
    public boolean isDefaultMondaySwitchOn() {
        return defaultMondaySwitchOn;
    }

    void setDefaultMondaySwitchOn(boolean defaultMondaySwitchOn) {
        this.defaultMondaySwitchOn = defaultMondaySwitchOn;
    }

    public boolean isDefaultTuesdaySwitchOn() {
        return defaultTuesdaySwitchOn;
    }

    void setDefaultTuesdaySwitchOn(boolean defaultTuesdaySwitchOn) {
        this.defaultTuesdaySwitchOn = defaultTuesdaySwitchOn;
    }

    public boolean isDefaultWednesdaySwitchOn() {
        return defaultWednesdaySwitchOn;
    }

    void setDefaultWednesdaySwitchOn(boolean defaultWednesdaySwitchOn) {
        this.defaultWednesdaySwitchOn = defaultWednesdaySwitchOn;
    }

    public boolean isDefaultThursdaySwitchOn() {
        return defaultThursdaySwitchOn;
    }

    void setDefaultThursdaySwitchOn(boolean defaultThursdaySwitchOn) {
        this.defaultThursdaySwitchOn = defaultThursdaySwitchOn;
    }

    public boolean isDefaultFridaySwitchOn() {
        return defaultFridaySwitchOn;
    }

    void setDefaultFridaySwitchOn(boolean defaultFridaySwitchOn) {
        this.defaultFridaySwitchOn = defaultFridaySwitchOn;
    }

    public boolean isDefaultSaturdaySwitchOn() {
        return defaultSaturdaySwitchOn;
    }

    void setDefaultSaturdaySwitchOn(boolean defaultSaturdaySwitchOn) {
        this.defaultSaturdaySwitchOn = defaultSaturdaySwitchOn;
    }

    public boolean isDefaultSundaySwitchOn() {
        return defaultSundaySwitchOn;
    }

    void setDefaultSundaySwitchOn(boolean defaultSundaySwitchOn) {
        this.defaultSundaySwitchOn = defaultSundaySwitchOn;
    }

    /**
     * Returns the baseline time as stored, without the empty-text fallback used by
     * getMondayArriveAt. It can therefore return "" after setDefaultValues has copied an empty
     * current time.
     */
    public String getDefaultMondayArrive() {
        return defaultMondayArrive;
    }

    /**
     * A baseline set here is also what getMondayArriveAt returns while mondayArriveAt is empty, so
     * it affects both the shown time and the edit checks. A null baseline makes the equals check
     * return false, so the time counts as edited.
     */
    void setDefaultMondayArrive(String defaultMondayArrive) {
        this.defaultMondayArrive = defaultMondayArrive;
    }

    public String getDefaultMondayLeave() {
        return defaultMondayLeave;
    }

    void setDefaultMondayLeave(String defaultMondayLeave) {
        this.defaultMondayLeave = defaultMondayLeave;
    }

    public String getDefaultTuesdayArrive() {
        return defaultTuesdayArrive;
    }

    void setDefaultTuesdayArrive(String defaultTuesdayArrive) {
        this.defaultTuesdayArrive = defaultTuesdayArrive;
    }

    public String getDefaultTuesdayLeave() {
        return defaultTuesdayLeave;
    }

    void setDefaultTuesdayLeave(String defaultTuesdayLeave) {
        this.defaultTuesdayLeave = defaultTuesdayLeave;
    }

    public String getDefaultWednesdayArrive() {
        return defaultWednesdayArrive;
    }

    void setDefaultWednesdayArrive(String defaultWednesdayArrive) {
        this.defaultWednesdayArrive = defaultWednesdayArrive;
    }

    public String getDefaultWednesdayLeave() {
        return defaultWednesdayLeave;
    }

    void setDefaultWednesdayLeave(String defaultWednesdayLeave) {
        this.defaultWednesdayLeave = defaultWednesdayLeave;
    }

    public String getDefaultThursdayArrive() {
        return defaultThursdayArrive;
    }

    void setDefaultThursdayArrive(String defaultThursdayArrive) {
        this.defaultThursdayArrive = defaultThursdayArrive;
    }

    public String getDefaultThursdayLeave() {
        return defaultThursdayLeave;
    }

    void setDefaultThursdayLeave(String defaultThursdayLeave) {
        this.defaultThursdayLeave = defaultThursdayLeave;
    }

    public String getDefaultFridayArrive() {
        return defaultFridayArrive;
    }

    void setDefaultFridayArrive(String defaultFridayArrive) {
        this.defaultFridayArrive = defaultFridayArrive;
    }

    public String getDefaultFridayLeave() {
        return defaultFridayLeave;
    }

    void setDefaultFridayLeave(String defaultFridayLeave) {
        this.defaultFridayLeave = defaultFridayLeave;
    }

    public String getDefaultSaturdayArrive() {
        return defaultSaturdayArrive;
    }

    void setDefaultSaturdayArrive(String defaultSaturdayArrive) {
        this.defaultSaturdayArrive = defaultSaturdayArrive;
    }

    public String getDefaultSaturdayLeave() {
        return defaultSaturdayLeave;
    }

    void setDefaultSaturdayLeave(String defaultSaturdayLeave) {
        this.defaultSaturdayLeave = defaultSaturdayLeave;
    }

    public String getDefaultSundayArrive() {
        return defaultSundayArrive;
    }

    void setDefaultSundayArrive(String defaultSundayArrive) {
        this.defaultSundayArrive = defaultSundayArrive;
    }

    public String getDefaultSundayLeave() {
        return defaultSundayLeave;
    }

    /**
     * Like the other baseline setters, this only replaces the stored value and does not touch
     * sundayLeaveAt.
     */
    void setDefaultSundayLeave(String defaultSundayLeave) {
        this.defaultSundayLeave = defaultSundayLeave;
    }
}
