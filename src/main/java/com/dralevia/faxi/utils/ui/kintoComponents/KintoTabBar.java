/*
 * A two-tab segmented control. It inflates a layout with two text tabs over a shared background
 * and marks the first tab active at start. On each tap it moves the active drawable to the tapped
 * tab and reports the tap through KintoTabBarInterface. The background and active drawables are
 * held in fields that XML attributes may replace. The click lambdas read those fields when they
 * run, so drawables set by readAttrs after the listeners are attached still apply.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

public class KintoTabBar extends ConstraintLayout {

    /**
     * Callback for tab taps; each method is called after the tapped tab has been given the active
     * background.
     */
    public interface KintoTabBarInterface {
        void onTabFirstClick();
        void onTabSecondClick();
    }

    private AppCompatTextView tabFirst;
    private AppCompatTextView tabSecond;

    private LinearLayout tabBackground;

    private Drawable drawableBg;
    private Drawable drawableBgActive;

    /**
     * Null until setKintoTabBarInterface is called; while it is null, taps leave both tab
     * backgrounds unchanged and nothing is reported.
     */
    private KintoTabBarInterface kintoTabBarInterface;

    public KintoTabBar(Context context) {
        super(context);
        init(null);
    }

    public KintoTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Shared by all three constructors; attrs is null only from the code-only constructor, in
     * which case the default drawables loaded below stay in place.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.kinto_tab_bar_layout, this);

        tabFirst = findViewById(R.id.ktb_tab_first);
        tabSecond = findViewById(R.id.ktb_tab_second);
        tabBackground = findViewById(R.id.ktb_background);

        drawableBg = ContextCompat.getDrawable(getContext(), R.drawable.kinto_tab_bar_background);
        drawableBgActive = ContextCompat.getDrawable(getContext(), R.drawable.kinto_tab_bar_background_active);

        if (tabFirst != null) {
            // The tapped tab takes the active drawable and the other tab is cleared before the
            // callback runs, so the listener sees the new selection already drawn.
            tabFirst.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (kintoTabBarInterface != null) {
                    tabFirst.setBackground(drawableBgActive);
                    tabSecond.setBackground(null);
                    kintoTabBarInterface.onTabFirstClick();
                }
            }));
        }

        if (tabSecond != null) {
            tabSecond.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (kintoTabBarInterface != null) {
                    tabSecond.setBackground(drawableBgActive);
                    tabFirst.setBackground(null);
                    kintoTabBarInterface.onTabSecondClick();
                }
            }));
        }

        // Runs after the default drawables are loaded, so that any attribute left unset falls back
        // to them.
        if (attrs != null) readAttrs(attrs);

        // Applied again here so the first tab starts active whether or not attributes were read.
        if (tabBackground != null) tabBackground.setBackground(drawableBg);
        if (tabFirst != null) tabFirst.setBackground(drawableBgActive);
    }

    private void readAttrs(AttributeSet attrs) {
        // Text colour used for either tab when its colour attribute is absent.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.N1);

        // Indices into R.styleable.KintoTabBar
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KintoTabBar, 0, 0);
        try {

            drawableBg = typedArray.getDrawable(0);
            drawableBgActive = typedArray.getDrawable(1);

            String firstTitle = typedArray.getString(4);
            String firstTag = typedArray.getString(3);
            // A dimension of 0 means unset, so the text size is only overridden when positive; it
            // is applied in pixels because getDimension has already converted the unit.
            float firstTagSize = typedArray.getDimension(6, 0);
            // All caps defaults to true, so both tabs are capitalised unless the attribute turns
            // it off.
            boolean firstTagAllCaps = typedArray.getBoolean(2, true);
            int firstTagTextColor = typedArray.getColor(5, defaultColor);

            String secondTitle = typedArray.getString(9);
            String secondTag = typedArray.getString(8);
            float secondTagSize = typedArray.getDimension(11, 0);
            boolean secondTagAllCaps = typedArray.getBoolean(7, true);
            int secondTagTextColor = typedArray.getColor(10, defaultColor);

            if (firstTitle != null) tabFirst.setText(firstTitle);
            if (firstTag != null) tabFirst.setTag(firstTag);
            if (firstTagSize > 0) tabFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, firstTagSize);
            tabFirst.setAllCaps(firstTagAllCaps);
            tabFirst.setTextColor(firstTagTextColor);

            if (secondTitle != null) tabSecond.setText(secondTitle);
            if (secondTag != null) tabSecond.setTag(secondTag);
            if (secondTagSize > 0) tabSecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondTagSize);
            tabSecond.setAllCaps(secondTagAllCaps);
            tabSecond.setTextColor(secondTagTextColor);

            // getDrawable returns null for an absent attribute, which would clear the background
            // when applied; the built-in drawable is reloaded instead.
            if (drawableBg == null) {
                drawableBg = ContextCompat.getDrawable(getContext(), R.drawable.kinto_tab_bar_background);
            }

            if (drawableBgActive == null) {
                drawableBgActive = ContextCompat.getDrawable(getContext(), R.drawable.kinto_tab_bar_background_active);
            }

            tabFirst.setBackground(drawableBgActive);
            tabSecond.setBackground(null);
            tabBackground.setBackground(drawableBg);

        } finally {
            // The TypedArray is recycled in finally so that it is released even if a lookup
            // throws.
            typedArray.recycle();
        }
    }

    /**
     * Can be called at any time; the click handlers read this field on each tap.
     */
    public void setKintoTabBarInterface(KintoTabBarInterface kintoTabBarInterface) {
        this.kintoTabBarInterface = kintoTabBarInterface;
    }

}
