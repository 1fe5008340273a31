package com.dralevia.faxi.utils.ui.circleRecycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lifts items at the centre and drops them toward the edges: translationY = (1 - cos(x/8 degrees))
 * * 250 px. For example, x = 0 gives 0, x = 480 gives 125 and x = 720 gives 250.
 */
public class CircularHorizontalMode implements ItemViewMode {

    public CircularHorizontalMode() {
    }

    @Override
    public void applyToView(View view, RecyclerView circleRecycler) {
        // Half of the item width
        float r = view.getWidth() * 0.5f;

        // view center X relative to parent center
        float x = circleRecycler.getWidth() * 0.5f - r - view.getX();

        view.setPivotY(0);
        view.setPivotX(r);
        // Offset in degrees is x / 8, converted to radians
        view.setTranslationY((float) (-Math.cos(x * 0.125f * 0.017453294f) + 1.0) * 250);
    }
}
