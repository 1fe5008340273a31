/*
 * Holds one route's display values; the number and tint are fixed at construction, while duration
 * and distance have setters so their texts can be replaced on the same item.
 */
package com.dralevia.faxi.fastestRoute.commuteMap;

import androidx.annotation.ColorRes;

/**
 * One route alternative on the commute map: its number, badge colour, duration and distance.
 */
public class FastestRouteMapRouteItem {

    private String numOfRoute;
    /**
     * ColorRes marks tint as a colour resource id rather than a colour value, so it has to be
     * resolved through the resources before it is drawn.
     */
    @ColorRes
    private int tint;
    private String duration;
    private String distance;

    public FastestRouteMapRouteItem(String numOfRoute, @ColorRes int tint, String duration, String distance) {
        this.numOfRoute = numOfRoute;
        this.tint = tint;
        this.duration = duration;
        this.distance = distance;
    }

    public String getNumOfRoute() {
        return numOfRoute;
    }

    @ColorRes
    public int getTint() {
        return tint;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
