/*
 * ScrollView capped at a maximum height read from its styleable attributes. It measures at most
 * that height, and never more than a bounded parent offers, so it can still shrink to short
 * content.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dralevia.faxi.R;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        // Reads index 0 of the styleable array; when the attribute is absent, the fallback of 200
        // is in pixels, not dp.
        maxHeight = a.getDimensionPixelSize(0, 200);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Выбираем наименьшее между измеренной высотой и maxHeight
        int limit = maxHeight;
        // Example: with maxHeight 300 and a parent offering exactly 250, the limit is 250; under
        // an UNSPECIFIED parent, such as another scroller, it stays 300.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
        }
        // AT_MOST lets the view end shorter than the limit when its content is short, even if the
        // parent asked for an exact size.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
