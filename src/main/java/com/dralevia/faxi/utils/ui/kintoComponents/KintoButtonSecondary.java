/*
 * Builds a secondary button from an inflated text view and background container, styled first from
 * XML attributes and optionally later by setButtonType. Its attribute defaults match the primary
 * button's, except that the text colour falls back to P2. setButtonType changes both the
 * background drawable and the text colour, overriding whatever readAttrs applied.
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

public class KintoButtonSecondary extends ConstraintLayout {
    private TextView text;
    private ConstraintLayout background;

    public KintoButtonSecondary(Context context) {
        super(context);
        init(null);
    }

    public KintoButtonSecondary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoButtonSecondary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.kinto_button_secondary_layout, this);

        text = findViewById(R.id.kinto_button_text);
        background = findViewById(R.id.kinto_button_background);

        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    /**
     * Indices address the styleable's generated attribute array by position; recycle in finally
     * returns the TypedArray even on failure.
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KintoButtonSecondary, 0, 0);
        String textStringValue = null;
        boolean textAllCapsBooleanValue = false;
        int textColorIntValue = ContextCompat.getColor(getContext(), R.color.P2);
        float textSizeFloatValue = 0;
        Drawable backgroundDrawable = null;
        boolean isEnabled = true;
        try {
            textStringValue = ta.getString(2);
            textColorIntValue = ta.getColor(4, textColorIntValue);
            textAllCapsBooleanValue = ta.getBoolean(3, textAllCapsBooleanValue);
            backgroundDrawable = ta.getDrawable(1);
            textSizeFloatValue = ta.getDimension(5, textSizeFloatValue);
            isEnabled = ta.getBoolean(0, isEnabled);
        } finally {
            ta.recycle();
        }
        if (textStringValue != null) text.setText(textStringValue);
        // Colour and caps are always set, so an omitted text colour still replaces the layout's
        // colour with P2.
        text.setTextColor(textColorIntValue);
        text.setAllCaps(textAllCapsBooleanValue);
        // The dimension is in pixels; zero or absent leaves the layout's text size.
        if (textSizeFloatValue > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFloatValue);
        }
        if (backgroundDrawable != null) background.setBackground(backgroundDrawable);

        setEnabled(isEnabled);
    }

    /**
     * Passes enabled to the text view and fades the background to 0.4 alpha when disabled; text
     * and background must already be bound.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        if (!enabled) background.setAlpha((float) 0.4);
        else background.setAlpha((float) 1);
    }

    public void setText(int id) {
        text.setText(id);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    /**
     * Each type sets a background and text colour pair: DEFAULT the secondary drawable with P2,
     * DEFAULT_FULL the primary drawable with N10, ALERT the alert drawable with A1. It leaves the
     * enabled alpha alone, and a null type throws NullPointerException.
     */
    public void setButtonType(ButtonType type) {
        switch (type) {
            case DEFAULT:
                background.setBackgroundResource(R.drawable.kinto_button_secondary_bg);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.P2));
                break;
            case DEFAULT_FULL:
                background.setBackgroundResource(R.drawable.kinto_button_primary_bg);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.N10));
                break;
            case ALERT:
                background.setBackgroundResource(R.drawable.kinto_button_secondary_bg_alert);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.A1));
                break;
        }
    }

    public enum ButtonType {
        DEFAULT,
        ALERT,
        DEFAULT_FULL
    }
}
