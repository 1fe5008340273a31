/*
 * A row showing a day label and a home time, plus a work time joined by a separator, or only the
 * home time in single mode. Single mode is set either by the XML flag read at inflation or by the
 * setSingle methods. Both routes hide the work time and separator, and none of the setters shown
 * makes them visible again.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;

public class KintoTravelTimesCell extends ConstraintLayout {

    private TextView dayLabel;
    private TextView homeTime;
    private TextView workTime;
    private TextView timeSeparator;

    public KintoTravelTimesCell(Context context) {
        super(context);
        init(null);
    }

    public KintoTravelTimesCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoTravelTimesCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is null from the code-only constructor, which leaves both times visible.
     */
    public void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.kinto_travel_times_cell, this);

        dayLabel = findViewById(R.id.day_label);
        homeTime = findViewById(R.id.h_time);
        workTime = findViewById(R.id.w_time);
        timeSeparator = findViewById(R.id.time_separator);

        if (attrs != null) readAttrs(attrs);
    }

    private void readAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KintoTravelTimesCell, 0, 0);
        try {
            // Index 0 of R.styleable.KintoTravelTimesCell: show only a single time
            boolean singleTime = typedArray.getBoolean(0, false);

            if (singleTime) {
                if (workTime != null) workTime.setVisibility(View.GONE);
                if (timeSeparator != null) timeSeparator.setVisibility(View.GONE);
            }

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Changes only the text, so in single mode the work time is updated but stays hidden.
     */
    public void setTexts(String day, String hTime, String wTime) {
        dayLabel.setText(day);
        homeTime.setText(hTime);
        workTime.setText(wTime);
    }

    /**
     * Sets the texts and switches the cell to single mode in one call.
     */
    public void setSingleTexts(String day, String hTime) {
        dayLabel.setText(day);
        homeTime.setText(hTime);
        workTime.setVisibility(View.GONE);
        timeSeparator.setVisibility(View.GONE);
    }

    /**
     * Leaves the day label unchanged.
     */
    public void setDoubleTimeText(String hTime, String wTime) {
        homeTime.setText(hTime);
        workTime.setText(wTime);
    }

    public void setSingleTimeText(String time) {
        homeTime.setText(time);
        workTime.setVisibility(View.GONE);
        timeSeparator.setVisibility(View.GONE);
    }
}
