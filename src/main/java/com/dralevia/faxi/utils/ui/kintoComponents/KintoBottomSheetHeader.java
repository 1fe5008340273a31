/*
 * Inflates a header layout with a title and a button into this ConstraintLayout and exposes
 * setters for them; init must run before initTexts or setButtonOnClickListener, which every
 * constructor ensures.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

public class KintoBottomSheetHeader extends ConstraintLayout {

    private TextView title;
    private TextView button;

    public KintoBottomSheetHeader(Context context) {
        super(context);
        init();
    }

    public KintoBottomSheetHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KintoBottomSheetHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.bottom_sheet_header, this);
        title = findViewById(R.id.bs_title);
        button = findViewById(R.id.bs_button);
    }

    /**
     * The title string is shown as text; the button string is stored as the button view's tag.
     */
    public void initTexts(String titleStringValue, String buttonStringValue) {
        title.setText(titleStringValue);
        button.setTag(buttonStringValue);
    }

    /**
     * Replaces any earlier click listener on the button.
     */
    public void setButtonOnClickListener(TrackedViewOnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
