/*
 * A bottom sheet lets the user choose a trip direction, a day option, a start or finish time and a
 * flexibility amount, and reports each committed choice to a DirectionTimeInterface listener.
 * expand stores the caller's four values, expands the sheet and runs setupUI, which looks up the
 * child views, wires each picker and its Done button, and then calls onExpanded. Each picker edits
 * a pending copy (goingToNew, whenNew, startsWorkAtNew) that is copied into the committed field
 * only when Done is pressed and the value differs, after which onDirectionTimeChanged fires.
 * Collapsing or hiding the sheet closes any open picker and reports the committed values through
 * onHidden. setDirectionTimeInterface must be called before expand for any callback to fire.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.DiscoveryMapV2;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.ui.CustomSliderView;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

public class DirectionTimeBottomSheet extends CoordinatorLayout {
    /**
     * Committed direction, used as an index into goingValues, so it must be 0 or 1; set by expand
     * and by onGoingPickerDone.
     */
    private int goingTo;
    /**
     * Committed day option, used as an index into whenValues: 0 is any day, 1 to 7 are Monday to
     * Sunday, 8 is weekdays, 9 is weekends and 10 is today.
     */
    private int when;
    /**
     * Committed time string; setTimeInTimePicker splits it at the last colon, so it must hold an
     * integer on each side of a colon.
     */
    private String startsWorkAt;
    /**
     * Committed flexibility; the slider only ever stores 0, 5, 10, 15, 20 or 25, while expand
     * stores whatever the caller passes.
     */
    private int flexibleResult;

    /**
     * The index into this array is the goingTo value, and goingTo == DiscoveryMapV2.GOING_TO_WORK means "to work" throughout.
     * Field initializers run after the super constructor, so getContext() is already set here.
     */
    private String[] goingValues = new String[]{getContext().getString(R.string.to_work).toUpperCase(), getContext().getString(R.string.direction_home).toUpperCase()};
    /**
     * Pending direction while the direction picker is open; copied into goingTo only by the Done
     * handler.
     */
    private int goingToNew;
    private ConstraintLayout goingPickerHolder;
    private NumberPicker goingPicker;

    /**
     * The order of these labels fixes what each when value means and sets the range of whenPicker.
     */
    private String[] whenValues = new String[]{
            getContext().getString(R.string.direction_when_anyday).toUpperCase(),
            getContext().getString(R.string.settings_day_mon).toUpperCase(),
            getContext().getString(R.string.settings_day_tue).toUpperCase(),
            getContext().getString(R.string.settings_day_wed).toUpperCase(),
            getContext().getString(R.string.settings_day_thu).toUpperCase(),
            getContext().getString(R.string.settings_day_fri).toUpperCase(),
            getContext().getString(R.string.settings_day_sat).toUpperCase(),
            getContext().getString(R.string.settings_day_sun).toUpperCase(),
            getContext().getString(R.string.direction_when_weekdays).toUpperCase(),
            getContext().getString(R.string.direction_when_weekends).toUpperCase(),
            getContext().getString(R.string.Today).toUpperCase()
    };
    /**
     * Pending day option while the day picker is open; copied into when only on Done.
     */
    private int whenNew;
    private ConstraintLayout whenPickerHolder;
    private NumberPicker whenPicker;

    private ConstraintLayout startWorkPickerHolder;
    private TimePicker startWorkTimePicker;
    /**
     * Pending time written by the time picker listener; the Done handler compares it with
     * startsWorkAt.
     */
    private String startsWorkAtNew;

    /**
     * Receives every callback; each call site checks it for null first.
     */
    private DirectionTimeInterface directionTimeInterface;
    /**
     * Cast from BottomSheetBehavior.from, so the layout must attach a LockableBottomSheetBehavior
     * to the holder or init throws ClassCastException.
     */
    private LockableBottomSheetBehavior bottomSheetBehavior;

    /**
     * All three constructors run init, so the layout is inflated and the sheet callback is
     * registered once construction finishes.
     */
    public DirectionTimeBottomSheet(Context context) {
        super(context);
        init();
    }

    public DirectionTimeBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DirectionTimeBottomSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDirectionTimeInterface(DirectionTimeInterface directionTimeInterface) {
        this.directionTimeInterface = directionTimeInterface;
    }

    private void init() {
        // Inflates into this view itself, so every later findViewById searches the inflated
        // layout.
        inflate(getContext(), R.layout.bottom_sheet_direction_time, this);

        ConstraintLayout constraintLayout = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(constraintLayout);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // With no listener the method returns before the picker holders are closed as
                // well.
                if (directionTimeInterface == null) return;
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // Closing every holder on collapse or hide means a reopened sheet shows no
                        // picker, and any pending edit not confirmed with Done is dropped.
                        if (goingPickerHolder.getVisibility() == View.VISIBLE) {
                            goingPickerHolder.setVisibility(View.GONE);
                        }
                        if (whenPickerHolder.getVisibility() == View.VISIBLE) {
                            whenPickerHolder.setVisibility(View.GONE);
                        }
                        if (startWorkPickerHolder.getVisibility() == View.VISIBLE) {
                            startWorkPickerHolder.setVisibility(View.GONE);
                        }
                        // Only committed values are reported here.
                        directionTimeInterface.onHidden(goingTo, when, startsWorkAt, flexibleResult);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Passes the sheet view's current height each time it settles fully
                        // expanded.
                        directionTimeInterface.onStateExpanded(bottomSheet.getHeight());
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Expands first, then stores the values and rebuilds the UI; goingToTo must be 0 or 1, whenTo
     * 0 to 10, and startsWorkAtTime must parse as setTimeInTimePicker needs.
     */
    public void expand(int goingToTo, int whenTo, String startsWorkAtTime, int flexibilityResult, NavigationActivity activity) {
        FirebaseScreenHit.trackDirectionTimeBottomSheet(activity);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Made non-hideable while shown so it cannot be dragged into STATE_HIDDEN; hide() turns
        // hiding back on.
        bottomSheetBehavior.setHideable(false);
        goingTo = goingToTo;
        when = whenTo;
        startsWorkAt = startsWorkAtTime;
        flexibleResult = flexibilityResult;
        setupUI();
    }

    public void hide() {
        // Must come before setState, because a behavior that is not hideable will not enter
        // STATE_HIDDEN.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Runs on every expand, so all click listeners are replaced and the pickers are re-seeded from
     * the values expand just stored.
     */
    private void setupUI() {
        ConstraintLayout goingHolder = findViewById(R.id.dt_going_holder);
        goingPickerHolder = findViewById(R.id.dt_going_picker_holder);
        ConstraintLayout whenHolder = findViewById(R.id.dt_when_holder);
        whenPickerHolder = findViewById(R.id.dt_when_picker_holder);
        ConstraintLayout startWorkHolder = findViewById(R.id.dt_start_work_holder);
        startWorkPickerHolder = findViewById(R.id.dt_start_work_picker_holder);
        TextView startWorkLabel = findViewById(R.id.dt_start_work_label);
        TextView flexibleResultText = findViewById(R.id.dt_flexible_result_text);
        TextView flexibleResultDescription = findViewById(R.id.dt_flexible_result_description);
        TextView startWorkTextView = findViewById(R.id.dt_start_work_value);

        goingPicker = findViewById(R.id.dt_going_picker);
        TextView goingTextView = findViewById(R.id.dt_going_value);
        goingTextView.setText(goingValues[goingTo]);
        ConstraintLayout goingPickerDone = findViewById(R.id.dt_going_done);
        // The direction Done button goes through SetupClickListener, which receives this sheet and
        // the text views that onGoingPickerDone updates.
        goingPickerDone.setOnClickListener(new TrackedViewOnClickListener(new SetupClickListener(this, goingTextView,
                startWorkTextView, startWorkLabel, flexibleResultText, flexibleResultDescription)));
        goingHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Resets the pending value to the committed one, so an earlier edit that was never
            // confirmed does not carry over; opening one picker closes the other two.
            goingToNew = goingTo;
            goingPicker.setValue(goingToNew);
            goingPickerHolder.setVisibility(View.VISIBLE);
            if (whenPickerHolder.getVisibility() == View.VISIBLE) {
                whenPickerHolder.setVisibility(View.GONE);
            }
            if (startWorkPickerHolder.getVisibility() == View.VISIBLE) {
                startWorkPickerHolder.setVisibility(View.GONE);
            }
        }));

        whenPicker = findViewById(R.id.dt_when_picker);
        TextView whenTextView = findViewById(R.id.dt_when_value);
        whenTextView.setText(whenValues[when]);
        ConstraintLayout whenPickerDone = findViewById(R.id.dt_when_done);
        whenPickerDone.setOnClickListener(new TrackedViewOnClickListener(v -> {
            whenPickerHolder.setVisibility(View.GONE);
            // A new day option replaces the time with Utils.getTimeForSelectedDay's value for that
            // day and direction, discarding any time the user picked. Setting startsWorkAtNew as
            // well keeps the time picker's pending value in step.
            if (when != whenNew) {
                when = whenNew;
                whenTextView.setText(whenValues[when]);

                Calendar calendar = Calendar.getInstance();
                startsWorkAt = startsWorkAtNew = Utils.getTimeForSelectedDay(calendar, when, goingTo == DiscoveryMapV2.GOING_TO_WORK);
                startWorkTextView.setText(InternationalisationHelper.formatTimeHHMM(startsWorkAt, 3));
                // Moves the time picker to the new time so it matches when it is next opened.
                setTimeInTimePicker();
                if (directionTimeInterface != null) {
                    directionTimeInterface.onDirectionTimeChanged(goingTo, when, startsWorkAt, flexibleResult);
                }
            }
        }));
        whenHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Same pattern as the direction holder: seed the pending value, show this picker,
            // close the others.
            whenNew = when;
            whenPicker.setValue(whenNew);
            whenPickerHolder.setVisibility(View.VISIBLE);
            if (goingPickerHolder.getVisibility() == View.VISIBLE) {
                goingPickerHolder.setVisibility(View.GONE);
            }
            if (startWorkPickerHolder.getVisibility() == View.VISIBLE) {
                startWorkPickerHolder.setVisibility(View.GONE);
            }
        }));


        startWorkTimePicker = findViewById(R.id.dt_start_work_picker);
        // Follows the device's 12 or 24 hour setting.
        startWorkTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        // Labels depend on the direction: start-work texts for GOING_TO_WORK, finish-work texts
        // otherwise.
        if (goingTo == DiscoveryMapV2.GOING_TO_WORK) {
            startWorkLabel.setText(getContext().getString(R.string.direction_start_work));
            flexibleResultText.setText(getContext().getString(R.string.start_work_flexibility));
            flexibleResultDescription.setText(getContext().getString(R.string.start_work_flexibility_subtitle));
        } else {
            startWorkLabel.setText(getContext().getString(R.string.direction_finish_work));
            flexibleResultText.setText(getContext().getString(R.string.direction_flexibility_finish));
            flexibleResultDescription.setText(getContext().getString(R.string.direction_flexibility_description_finish));
        }

        ConstraintLayout startWorkPickerDone = findViewById(R.id.dt_start_work_done);
        startWorkTextView.setText(InternationalisationHelper.formatTimeHHMM(startsWorkAt, 3));
        startWorkHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Seeds the pending time and the picker from the committed time before the picker is
            // shown.
            startsWorkAtNew = startsWorkAt;
            setTimeInTimePicker();
            startWorkPickerHolder.setVisibility(View.VISIBLE);
            if (goingPickerHolder.getVisibility() == View.VISIBLE) {
                goingPickerHolder.setVisibility(View.GONE);
            }
            if (whenPickerHolder.getVisibility() == View.VISIBLE) {
                whenPickerHolder.setVisibility(View.GONE);
            }
        }));
        startWorkPickerDone.setOnClickListener(new TrackedViewOnClickListener(v -> {
            startWorkPickerHolder.setVisibility(View.GONE);
            // Plain string comparison: if the picker ends up back on the committed time, nothing
            // changes and no callback fires.
            if (startsWorkAt.compareTo(startsWorkAtNew) != 0) {
                startsWorkAt = startsWorkAtNew;
                startWorkTextView.setText(InternationalisationHelper.formatTimeHHMM(startsWorkAt, 3));
                if (directionTimeInterface != null) {
                    directionTimeInterface.onDirectionTimeChanged(goingTo, when, startsWorkAt, flexibleResult);
                }
            }
        }));

        KintoBottomSheetHeader header = findViewById(R.id.bottom_sheet_header);
        header.initTexts(getContext().getString(R.string.direction_time), "dt_sheet_close");
        header.setButtonOnClickListener(new TrackedViewOnClickListener(v -> {
            hide();
        }));

        CustomSliderView customSliderView = findViewById(R.id.dt_flexible_result_value);
        customSliderView.setCustomSliderInterface(new CustomSliderView.CustomSliderInterface() {
            @Override
            public void onFlexibleResultSelected(int period) {
                // Maps slider positions 1 to 6 to 0, 5, 10, 15, 20 and 25; any other position also
                // gives 0. For example, period 3 gives 10.
                int flexibilityResult = 0;
                switch (period) {
                    case 1:
                        break;
                    case 2:
                        flexibilityResult = 5;
                        break;
                    case 3:
                        flexibilityResult = 10;
                        break;
                    case 4:
                        flexibilityResult = 15;
                        break;
                    case 5:
                        flexibilityResult = 20;
                        break;
                    case 6:
                        flexibilityResult = 25;
                        break;
                }
                // flexibleResult is stored only when a listener exists and the value differs, so
                // with no listener the slider leaves flexibleResult unchanged.
                if (directionTimeInterface != null && flexibilityResult != flexibleResult) {
                    flexibleResult = flexibilityResult;
                    directionTimeInterface.onDirectionTimeChanged(goingTo, when, startsWorkAt, flexibleResult);
                }
            }

            @Override
            public void onActionDown() {
                // Locks the sheet behavior while the slider is pressed; onActionUp unlocks it.
                bottomSheetBehavior.setLocked(true);
            }

            @Override
            public void onActionUp() {
                bottomSheetBehavior.setLocked(false);
            }
        });

        // Runs after the pickers were found above; each picker gets its range and labels before
        // its starting value is set.
        initTimePicker();
        initGoingPicker();
        initWhenPicker();
        initTransition();

        // change divider colour
        setNumberPickerDividerColour(goingPicker);
        setNumberPickerDividerColour(whenPicker);

        // Applies the same transparent divider to the hour, minute and AM/PM pickers inside the
        // TimePicker.
        applyStyling(startWorkTimePicker);

        if (directionTimeInterface != null) {
            // Fires only after every view and listener is set up, with the values expand stored.
            directionTimeInterface.onExpanded(goingTo, when, startsWorkAt, flexibleResult);
        }

        flexibleResultDescription.setMovementMethod(new ScrollingMovementMethod());
        // Locks the sheet while the description is pressed and unlocks it on release; returning
        // false leaves the touch to the TextView so its scrolling movement method still works.
        flexibleResultDescription.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                bottomSheetBehavior.setLocked(false);
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                bottomSheetBehavior.setLocked(true);
            }
            return false;
        });
    }

    /**
     * Done on the direction picker; called through SetupClickListener with the views setupUI
     * found.
     */
    void onGoingPickerDone(TextView goingTextView, TextView startWorkTextView, TextView startWorkLabel,
                           TextView flexibleResultText, TextView flexibleResultDescription, View v) {
        // The picker closes even when the value is unchanged.
        goingPickerHolder.setVisibility(View.GONE);
        if (goingTo != goingToNew) {
            goingTo = goingToNew;
            goingTextView.setText(goingValues[goingTo]);

            Calendar calendar = Calendar.getInstance();
            // A new direction recomputes the default time for the current day option, since
            // getTimeForSelectedDay takes the direction as its last argument.
            startsWorkAt = startsWorkAtNew = Utils.getTimeForSelectedDay(calendar, when, goingTo == DiscoveryMapV2.GOING_TO_WORK);
            startWorkTextView.setText(InternationalisationHelper.formatTimeHHMM(startsWorkAt, 3));
            setTimeInTimePicker();
            if (directionTimeInterface != null) {
                directionTimeInterface.onDirectionTimeChanged(goingTo, when, startsWorkAt, flexibleResult);
            }

            // Same label choice as in setupUI, applied again so the texts follow the new
            // direction.
            if (goingTo == DiscoveryMapV2.GOING_TO_WORK) {
                startWorkLabel.setText(getContext().getString(R.string.direction_start_work));
                flexibleResultText.setText(getContext().getString(R.string.start_work_flexibility));
                flexibleResultDescription.setText(getContext().getString(R.string.start_work_flexibility_subtitle));
            } else {
                startWorkLabel.setText(getContext().getString(R.string.direction_finish_work));
                flexibleResultText.setText(getContext().getString(R.string.direction_flexibility_finish));
                flexibleResultDescription.setText(getContext().getString(R.string.direction_flexibility_description_finish));
            }
        }
    }

    private void setTimeInTimePicker() {
        // Splits at the last colon, so "08:30" gives hour 8 and minutes 30; a string with no colon
        // makes substring throw.
        int hour = Integer.parseInt(startsWorkAt.substring(0, startsWorkAt.lastIndexOf(":")));
        int minutes = Integer.parseInt(startsWorkAt.substring(startsWorkAt.lastIndexOf(":") + 1));
        startWorkTimePicker.setCurrentHour(hour);
        startWorkTimePicker.setCurrentMinute(minutes);
    }

    private void initTimePicker() {
        startWorkTimePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            // Reads both values back from the view and pads each to two digits, so 7 and 5 become
            // "07:05"; only the pending value changes until Done.
            startsWorkAtNew = String.format(Locale.getDefault(), "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute());
        });
    }

    // init num picker for going picker
    private void initGoingPicker() {
        goingPicker.setMinValue(0);
        // The range 0 to 1 matches goingValues, so the displayed labels cover every value.
        goingPicker.setMaxValue(goingValues.length - 1);
        goingPicker.setDisplayedValues(goingValues);
        goingPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Only updates the pending value; goingTo changes on Done.
            goingToNew = picker.getValue();
        });
        // Starts on the committed direction.
        goingPicker.setValue(goingTo);
    }

    // init num picker for when picker
    private void initWhenPicker() {
        whenPicker.setMinValue(0);
        // The range 0 to 10 matches whenValues.
        whenPicker.setMaxValue(whenValues.length - 1);
        whenPicker.setDisplayedValues(whenValues);
        whenPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            whenNew = picker.getValue();
        });
        // Starts on the committed day option.
        whenPicker.setValue(when);
    }

    // auto transition with an empty listener
    private void initTransition() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {
            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {
            }
        });
    }

    private void applyStyling(TimePicker timePicker) {
        // Looks up the framework's ids for the TimePicker's internal hour, minute and AM/PM
        // NumberPickers by name from system resources.
        Resources system = Resources.getSystem();
        try {
            int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
            int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
            int ampmNumberPickerId = system.getIdentifier("amPm", "id", "android");
            NumberPicker hourPicker = timePicker.findViewById(hourNumberPickerId);
            NumberPicker minutePicker = timePicker.findViewById(minuteNumberPickerId);
            NumberPicker ampmPicker = timePicker.findViewById(ampmNumberPickerId);
            setNumberPickerDividerColour(hourPicker);
            setNumberPickerDividerColour(minutePicker);
            setNumberPickerDividerColour(ampmPicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses reflection to replace NumberPicker's mSelectionDivider drawable with a transparent
     * ColorDrawable, then invalidates so the picker redraws without the divider.
     */
    private void setNumberPickerDividerColour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = number_picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                dividerField.set(number_picker, colorDrawable);
                number_picker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the sheet's owner; the three value callbacks carry goingTo, when,
     * startsWorkAt and flexibleResult in that order.
     */
    public interface DirectionTimeInterface {
        void onExpanded(int goingTo, int when, String startsWorkAt, int flexibleResult);

        void onHidden(int goingTo, int when, String startsWorkAt, int flexibleResult);

        void onDirectionTimeChanged(int goingTo, int when, String startsWorkAt, int flexibleResult);

        void onStateExpanded(int height);
    }
}
