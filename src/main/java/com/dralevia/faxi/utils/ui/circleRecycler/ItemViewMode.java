/*
 * Strategy that CircleRecyclerView applies to each child view to set its transform.
 */
package com.dralevia.faxi.utils.ui.circleRecycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemViewMode {
    void applyToView(View view, RecyclerView circleRecycler);
}
