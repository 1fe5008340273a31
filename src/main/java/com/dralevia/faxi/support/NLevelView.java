/*
 * Builds the row view shown for a given tree item.
 */
package com.dralevia.faxi.support;

import android.view.View;

public interface NLevelView {
    View getView(NLevelItem item);
}
