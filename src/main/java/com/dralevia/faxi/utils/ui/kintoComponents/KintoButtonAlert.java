/*
 * Composes a button from an inflated layout holding a text view and a background container, styled
 * from XML attributes and later by setButtonType. When built from XML, readAttrs applies text,
 * colour, caps, size, background and enabled state; setEnabled dims the background to show the
 * disabled state. setButtonType swaps in one of four background drawables, replacing any drawable
 * set from attributes.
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

public class KintoButtonAlert extends ConstraintLayout {
    private TextView text;
    private ConstraintLayout background;

    public KintoButtonAlert(Context context) {
        super(context);
        init(null);
    }

    public KintoButtonAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoButtonAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.kinto_button_alert_layout, this);

        text = findViewById(R.id.kinto_button_text);
        background = findViewById(R.id.kinto_button_background);

        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    /**
     * Attributes are read by position, so the indices must match the order of the styleable's
     * generated attribute array; recycle runs in finally so the TypedArray is returned even if a
     * getter throws.
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KintoButtonAlert, 0, 0);
        String textStringValue = null;
        boolean textAllCapsBooleanValue = false;
        int textColorIntValue = ContextCompat.getColor(getContext(), R.color.N10);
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
        if (text != null) {
            if (textStringValue != null) {
                text.setText(textStringValue);
            }
            // Colour and caps are always applied, so without those attributes the text becomes N10
            // and not all-caps, whatever the layout says.
            text.setTextColor(textColorIntValue);
            text.setAllCaps(textAllCapsBooleanValue);
            // getDimension returns pixels, hence COMPLEX_UNIT_PX; 0 or an absent attribute keeps
            // the layout's size.
            if (textSizeFloatValue > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFloatValue);
            }
        }
        if (backgroundDrawable != null && background != null) {
            background.setBackground(backgroundDrawable);
        }

        // Runs through the override below, so a button disabled in XML starts at 0.4 alpha.
        setEnabled(isEnabled);
    }

    /**
     * Besides the view's own flag, passes the state to the text so state-based text colours
     * follow, and sets background alpha to 0.4 when disabled and 1 when enabled; it needs the
     * inflated children, so it must not run before init.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        if (!enabled) {
            background.setAlpha((float) 0.4);
        } else {
            background.setAlpha((float) 1);
        }
    }

    public void setText(int id) {
        text.setText(id);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    /**
     * Changes only the background container's drawable, not the text colour; type must not be
     * null, since a switch on a null enum throws NullPointerException.
     */
    public void setButtonType(ButtonType type) {
        switch (type) {
            case DEFAULT:
                background.setBackgroundResource(R.drawable.kinto_button_alert_bg_default);
                break;
            case ALERT_1:
                background.setBackgroundResource(R.drawable.kinto_button_alert_bg_a1);
                break;
            case ALERT_2:
                background.setBackgroundResource(R.drawable.kinto_button_alert_bg_a2);
                break;
            case ALERT_3:
                background.setBackgroundResource(R.drawable.kinto_button_alert_bg_a3);
                break;
        }
    }

    public enum ButtonType {
        DEFAULT,
        ALERT_1,
        ALERT_2,
        ALERT_3
    }
}
