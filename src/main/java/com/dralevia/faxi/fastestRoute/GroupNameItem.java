package com.dralevia.faxi.fastestRoute;

/**
 * A community to plan a commute for, with the home and work addresses of that commute.
 */
public class GroupNameItem {

    private String name;
    private String homeAddress;
    private String workAddress;

    public GroupNameItem(String name, String homeAddress, String workAddress) {
        this.name = name;
        this.homeAddress = homeAddress;
        this.workAddress = workAddress;
    }

    public String getName() {
        return name;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public String getWorkAddress() {
        return workAddress;
    }
}
