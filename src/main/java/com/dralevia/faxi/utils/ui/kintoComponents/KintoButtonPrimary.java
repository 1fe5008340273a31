/*
 * Builds a primary button from an inflated layout with a text view and a background container,
 * applies XML attributes in readAttrs, and shows the disabled state by fading the background. Text
 * can be changed later from a resource id or a string.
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

public class KintoButtonPrimary extends ConstraintLayout {
    private TextView text;
    private ConstraintLayout background;

    public KintoButtonPrimary(Context context) {
        super(context);
        init(null);
    }

    public KintoButtonPrimary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoButtonPrimary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.kinto_button_primary_layout, this);

        text = findViewById(R.id.kinto_button_text);
        background = findViewById(R.id.kinto_button_background);

        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    /**
     * Attributes are read by position into the styleable's generated array and the TypedArray is
     * recycled in finally; missing attributes fall back to N10 text, no caps, the layout's size
     * and background, and enabled.
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KintoButtonPrimary, 0, 0);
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
        // The layout must provide both kinto_button_text and kinto_button_background, since they
        // are used here without checks.
        if (textStringValue != null) text.setText(textStringValue);
        text.setTextColor(textColorIntValue);
        text.setAllCaps(textAllCapsBooleanValue);
        // getDimension already yields pixels, so the size is set in px; only positive values
        // override the layout.
        if (textSizeFloatValue > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFloatValue);
        }
        if (backgroundDrawable != null) background.setBackground(backgroundDrawable);

        setEnabled(isEnabled);
    }

    /**
     * Passes the state to the text view and sets background alpha to 0.4 when disabled and 1
     * otherwise; readAttrs calls this last, so an XML value of false takes effect at construction.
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
}
