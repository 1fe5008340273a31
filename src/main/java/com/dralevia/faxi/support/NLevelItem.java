package com.dralevia.faxi.support;

import android.view.View;

/**
 * A row of the support list. wrapper builds its view; parent is null for a top-level row.
 * Starts collapsed.
 */
public class NLevelItem implements NLevelListItem {

    private String infoText;
    private NLevelItem parent;
    private NLevelView wrapper;
    private boolean expanded = false;

    public NLevelItem(String infoText, NLevelItem parent, NLevelView wrapper) {
        this.infoText = infoText;
        this.parent = parent;
        this.wrapper = wrapper;
    }

    public String getInfoText() {
        return infoText;
    }

    @Override
    public NLevelListItem getParent() {
        return parent;
    }

    @Override
    public View getView() {
        return wrapper.getView(this);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void toggle() {
        expanded = !expanded;
    }
}
