/*
 * Holds one statistic cell: an icon resource id, value, title, unit and type code. All fields are
 * set in the constructor and have no setters. The constants name six type codes, 0 to 5.
 */
package com.dralevia.faxi.account.statistics;

public class StatisticsItem {

    /**
     * Meant as values for type, but nothing here checks that type is one of them.
     */
    public static final int STATISTIC_TRIP = 0;
    public static final int STATISTIC_COST = 1;
    public static final int STATISTIC_DISTANCE = 2;
    public static final int STATISTIC_TICKET = 3;
    public static final int STATISTIC_CO2 = 4;
    public static final int STATISTIC_LEADER = 5;

    /**
     * Drawable resource id, passed by the adapters to setImageResource.
     */
    private int icon;
    /**
     * Shown as text; the exact string "N/A" makes the adapters leave the unit blank.
     */
    private String value;
    private String title;
    private String unit;
    private int type;


    public StatisticsItem(int icon, String value, String title, String unit, int type) {
        this.icon = icon;
        this.value = value;
        this.title = title;
        this.unit = unit;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public int getType() {
        return type;
    }
}
