package com.dralevia.faxi.tickets.carparkSelector;

/**
 * A row of the car park selector: an organisation, or a car park when isCarpark is set.
 */
public class CpsItem {

    private int id;
    private String title;
    private boolean isCarpark;

    public CpsItem(int id, String title, boolean isCarpark) {
        this.id = id;
        this.title = title;
        this.isCarpark = isCarpark;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCarpark() {
        return isCarpark;
    }
}
