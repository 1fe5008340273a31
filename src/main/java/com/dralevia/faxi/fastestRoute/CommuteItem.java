package com.dralevia.faxi.fastestRoute;

/**
 * One way to commute: icon, travel time, cost text and the arrow drawable (-1 = default chevron).
 */
public class CommuteItem {

    private int icon;
    private String time;
    private String cost;
    private int arrow;

    public CommuteItem(int icon, String time, String cost, int arrow) {
        this.icon = icon;
        this.time = time;
        this.cost = cost;
        this.arrow = arrow;
    }

    public int getIcon() {
        return icon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public int getArrow() {
        return arrow;
    }
}
