/*
 * Builds a compound button from an inflated layout that holds a title, a description and a
 * background container, and styles it from XML attributes or from later setter calls. Each
 * constructor runs init, which inflates the layout into this view and looks up the child views.
 * readAttrs and setEnabled rely on those lookups, so init must finish them first. readAttrs ends
 * by calling setEnabled, which fades the background container when the button is disabled.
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

public class KintoButtonSupport extends ConstraintLayout {
    /**
     * Assigned once in init and null until the layout has been inflated.
     */
    TextView text, description;
    ConstraintLayout background;

    public KintoButtonSupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public KintoButtonSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoButtonSupport(Context context) {
        super(context);
        init(null);
    }

    public void init(AttributeSet attrs) {
        // Inflate the layout and get references to its views
        inflate(getContext(), R.layout.kinto_button_support_layout, this);
        text = findViewById(R.id.text_title);
        description = findViewById(R.id.text_description);
        background = findViewById(R.id.background);


        // Code-only construction passes null attrs, so the layout's own defaults stay and
        // setEnabled is never called here.
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    private void readAttrs(AttributeSet attrs) {
        // Read the xml attributes and apply them to this view
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.KintoButtonSupport, 0, 0);
        // Fallback used when a colour attribute is absent; the title and description share it.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.P2);

        try {
            // Get input from xml
            String textTitle = a.getString(3);
            // Attributes are read by position in the styleable array, so each index must match
            // that array's order, and adding an attribute can shift them.
            String textDescription = a.getString(6);
            int textColor = a.getColor(5, defaultColor);
            int textDescriptionColor = a.getColor(8, defaultColor);
            boolean alltext =
                    a.getBoolean(4, false);
            boolean alltextDescription =
                    a.getBoolean(7, false);
            Drawable background = a.getDrawable(1);
            // Zero stands for unset: only positive values override the layout's size, so a missing
            // attribute (0) keeps the default.
            float textSize = a.getDimension(9, 0);
            float textDescriptionSize = a
                    .getDimension(2, 0);
            boolean enabled =
                    a.getBoolean(0, true);
            // Apply xml values
            if (textTitle != null) {
                text.setText(textTitle);
            }
            // A missing description hides its view with GONE, so it takes no space instead of
            // leaving an empty line.
            if (textDescription != null) {
                description.setText(textDescription);
            } else {
                description.setVisibility(GONE);
            }
            text.setTextColor(textColor);
            description.setTextColor(textDescriptionColor);
            text.setAllCaps(alltext);
            description.setAllCaps(alltextDescription);
            if (textSize > 0) {
                // getDimension already returns pixels, so the unit is PX to avoid scaling the size
                // twice.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (textDescriptionSize > 0) {
                description.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDescriptionSize);
            }
            // The local drawable shadows the field, so this.background is needed to reach the
            // container view.
            if (background != null) {
                this.background.setBackground(background);
            }

            setEnabled(enabled);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        description.setEnabled(enabled);
        // disable the button
        if (!enabled) {
            // Disabled is shown only by fading the background container to 40% opacity, while the
            // children get setEnabled for their own state colours.
            background.setAlpha(0.4f);
        } else {
            background.setAlpha(1.0f);
        }
    }

    public void setTextTitle(String text) {
        this.text.setText(text);
    }

    public void setTextDescription(String text) {
        this.description.setText(text);
    }
    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setTextTitleVisibility(int visibility) {
        this.text.setVisibility(visibility);
    }

    public void setTextDescriptionVisibility(int visibility) {
        this.description.setVisibility(visibility);
    }
}
