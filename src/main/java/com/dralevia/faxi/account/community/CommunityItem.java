/*
 * Holds one community row's name, id and two flags; the two-argument constructor makes a
 * non-pending row, and selected starts false until setSelected is called.
 */
package com.dralevia.faxi.account.community;

/**
 * A community row: joined or created (selected = the one in use) or pending approval.
 */
public class CommunityItem {

    private String name;
    private int id;
    private boolean selected;
    /**
     * Set only by a constructor and never changed afterwards, so a row's pending state changes
     * only by building a new item.
     */
    private boolean pending;

    public CommunityItem(String name, int id) {
        this(name, id, false);
    }

    public CommunityItem(String name, int id, boolean pending) {
        this.name = name;
        this.id = id;
        this.pending = pending;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPending() {
        return pending;
    }
}
