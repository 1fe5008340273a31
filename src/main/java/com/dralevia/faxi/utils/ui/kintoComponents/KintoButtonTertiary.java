/*
 * Single-label variant of the same pattern: init inflates the tertiary layout and finds the label
 * and background container, then readAttrs applies title, colour, caps, size, background and
 * enabled state from XML. setEnabled mirrors the state onto the label and fades the background to
 * 40% opacity when disabled. The setText overloads change the label afterwards.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;

public class KintoButtonTertiary extends ConstraintLayout {
    private TextView text;
    private ConstraintLayout background;

    public KintoButtonTertiary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public KintoButtonTertiary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoButtonTertiary(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Inflate the layout and get references to its views
        inflate(getContext(), R.layout.kinto_button_tertiary_layout, this);
        text = (TextView) findViewById(R.id.kinto_button_text);
        background = (ConstraintLayout) findViewById(R.id.kinto_button_background);
        // Null attrs from code construction leave the layout defaults in place, and setEnabled is
        // not called.
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    private void readAttrs(AttributeSet attrs) {
        // Read the xml attributes and apply them to this view
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.KintoButtonTertiary, 0, 0);
        int defaultColor = ContextCompat.getColor(getContext(), R.color.P2);

        try {
            // Get input from xml
            String textTitle = a.getString(2);
            // These indices follow the KintoButtonTertiary styleable order, which differs from
            // KintoButtonSupport's, so they cannot be copied between the two classes.
            int textColor = a.getColor(4, defaultColor);
            boolean alltext =
                    a.getBoolean(3, false);
            Drawable background = a.getDrawable(1);
            // Zero means unset, so only positive sizes are applied, in pixels as getDimension
            // returns them.
            float textSize = a.getDimension(5, 0);
            boolean enabled =
                    a.getBoolean(0, true);

            // Apply xml values
            if (textTitle != null) {
                text.setText(textTitle);
            }
            text.setTextColor(textColor);
            text.setAllCaps(alltext);
            if (textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (background != null) {
                this.background.setBackground(background);
            }

            // Goes through the override so the label state and the background alpha stay in step
            // with the enabled flag.
            this.setEnabled(enabled);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        // disable the button
        if (!enabled) {
            background.setAlpha(0.4f);
        } else {
            background.setAlpha(1.0f);
        }
    }

    /**
     * Takes a string resource id, which the TextView resolves, rather than literal text.
     */
    public void setText(int textID) {
        this.text.setText(textID);
    }

    public void setText(String text) {
        this.text.setText(text);
    }
}
