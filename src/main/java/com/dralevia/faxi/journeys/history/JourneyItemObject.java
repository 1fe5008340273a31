/*
 * Carries the result of parsing one page of journeys: the new items and the state of both header
 * flags after that page. The bottom sheet appends the items to its list and copies the flags back
 * for the next page. setItems only replaces the list reference.
 */
package com.dralevia.faxi.journeys.history;

import java.util.ArrayList;

public class JourneyItemObject {
    private ArrayList<JourneysItem> items;
    private boolean addedUnpaidHeader;
    private boolean addedPaidHeader;

    public JourneyItemObject(ArrayList<JourneysItem> journeysItems, boolean addedUnpaidHeader, boolean addedPaidHeader) {
        this.items = journeysItems;
        this.addedUnpaidHeader = addedUnpaidHeader;
        this.addedPaidHeader = addedPaidHeader;
    }

    public ArrayList<JourneysItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<JourneysItem> items) {
        this.items = items;
    }

    public boolean isAddedUnpaidHeader() {
        return addedUnpaidHeader;
    }

    public boolean isAddedPaidHeader() {
        return addedPaidHeader;
    }
}
