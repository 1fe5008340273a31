/*
 * A SwitchCompat that replaces its thumb and track drawables with the app's own in every
 * constructor.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;

/**
 * KintoSwitch custom view
 */
public class KintoSwitch extends SwitchCompat {

    public KintoSwitch(Context context) {
        super(context);
        init();
    }

    public KintoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KintoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This runs after super has applied the XML attributes, so these drawables override any thumb
     * or track set in a layout or style.
     */
    private void init() {

        setThumbDrawable(ContextCompat.getDrawable(getContext(), R.drawable.kinto_switch_thumb));
        setTrackDrawable(ContextCompat.getDrawable(getContext(), R.drawable.kinto_switch_track));
    }
}
