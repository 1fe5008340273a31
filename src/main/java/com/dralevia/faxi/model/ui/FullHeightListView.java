/*
 * ListView that measures itself as tall as all of its rows plus the dividers between them. This
 * lays out every item at once, leaving the list itself nothing to scroll.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FullHeightListView extends ListView {

    public FullHeightListView(Context context) {
        super(context);
    }

    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        // With no adapter, the height from super.onMeasure is kept.
        if (null != adapter) {
            int totalHeight = 0;
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                // Each row is built fresh, without a recycled view, and measured with the parent's
                // specs, so every measure pass inflates the whole list.
                View listItem = adapter.getView(i, null, this);
                listItem.measure(widthMeasureSpec, heightMeasureSpec);
                totalHeight += listItem.getMeasuredHeight();
            }
            // Dividers appear only between rows; for example, 3 rows of 50 px with 2 px dividers
            // give 150 + 4 = 154.
            totalHeight += getDividerHeight() * Math.max(count - 1, 0);
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(measuredWidth, totalHeight);
        }
    }
}
