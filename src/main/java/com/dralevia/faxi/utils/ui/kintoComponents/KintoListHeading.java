/*
 * Shows one heading label inflated from a layout. Its text, colour and all-caps flag come from XML
 * attributes, which readAttrs applies once after init has found the label. Afterwards only the
 * text can change, through a string resource id.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;

public class KintoListHeading extends ConstraintLayout {
    private TextView text;

    public KintoListHeading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public KintoListHeading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoListHeading(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Inflate the header view and get references to the TextViews
        inflate(getContext(), R.layout.kinto_list_header_layout, this);
        text = findViewById(R.id.list_header);
        // Null attrs from code construction keep the layout's default text and colour.
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    private void readAttrs(AttributeSet attrs) {
        // Read the xml attributes and apply them to the header view
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.KintoListHeading, 0, 0);
        // Colour used when the colour attribute is missing from XML.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.N5);

        try {
            // Get input from xml
            String textTitle = a.getString(0);
            int textColor = a.getColor(2, defaultColor);
            boolean alltext =
                    a.getBoolean(1, false);

            // Apply xml values
            if (textTitle != null) {
                text.setText(textTitle);
            }
            text.setTextColor(textColor);
            text.setAllCaps(alltext);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    public void setText(int textID) {
        this.text.setText(textID);
    }

}
