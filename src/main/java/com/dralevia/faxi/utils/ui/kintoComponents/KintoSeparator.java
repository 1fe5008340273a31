/*
 * A LinearLayout that only inflates its fixed layout into itself, whichever constructor is used;
 * it keeps no state and reads no attributes of its own.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dralevia.faxi.R;

/**
 * KintoSeparator custom view
 */
public class KintoSeparator extends LinearLayout {

    public KintoSeparator(Context context) {
        super(context);
        init();
    }

    public KintoSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KintoSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds the layout's views as children of this LinearLayout.
     */
    private void init() {
        inflate(getContext(), R.layout.kinto_separator_layout, this);
    }
}
