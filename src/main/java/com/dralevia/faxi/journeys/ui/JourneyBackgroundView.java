/*
 * Inflates a panel with two text links, one for previous journeys and one for working hours, and
 * turns their taps into calls on an optional listener. Taps go through TrackedViewOnClickListener,
 * and they do nothing while no listener is set.
 */
package com.dralevia.faxi.journeys.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

public class JourneyBackgroundView extends ConstraintLayout {

    /**
     * The host can set this at any time. It is checked for null on every tap, so taps made before
     * it is set are dropped.
     */
    private JourneyBackgroundViewListener journeyBackgroundViewListener;

    public JourneyBackgroundView(@NonNull Context context) {
        super(context);
        init();
    }

    public JourneyBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates into this view itself, so the ids below are found among its own children.
        inflate(getContext(), R.layout.journey_background_view_layout, JourneyBackgroundView.this);
        TextView prevJourneys = findViewById(R.id.journeys_history);
        TextView workingHours = findViewById(R.id.journeys_working_hours);

        prevJourneys.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (journeyBackgroundViewListener != null) {
                journeyBackgroundViewListener.onPreviousJourneysClick();
            }
        }));

        workingHours.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (journeyBackgroundViewListener != null) {
                journeyBackgroundViewListener.onWorkingHoursClick();
            }
        }));
    }

    public void setJourneyBackgroundViewListener(JourneyBackgroundViewListener journeyBackgroundViewListener) {
        this.journeyBackgroundViewListener = journeyBackgroundViewListener;
    }

    public interface JourneyBackgroundViewListener {
        void onPreviousJourneysClick();

        void onWorkingHoursClick();
    }
}
