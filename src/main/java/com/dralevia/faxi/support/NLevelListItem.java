/*
 * A tree node the adapter shows, with its row view, parent link and expansion state.
 */
package com.dralevia.faxi.support;

import android.view.View;

public interface NLevelListItem {
    View getView();
    NLevelListItem getParent();

    boolean isExpanded();
    void toggle();
}
