/*
 * Shows a bottom sheet where the user picks an arrive time and a leave time for one weekday.
 * setTimes loads two colon-separated time strings into ftpHelper, shows them in the header labels,
 * selects the start picker and expands the sheet. Tapping a header row switches which TimePicker
 * is visible, and every picker change writes a zero-padded "HH:mm" string back into ftpHelper.
 * Done or close parses both strings and hands them, with selectedDay, to the registered interface.
 * The sheet then hides, unless the two times are equal.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoMotionBezierInterpolator;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Extends CoordinatorLayout because BottomSheetBehavior.from needs the sheet view to be a direct
 * child of a CoordinatorLayout.
 */
public class TimePickerBottomSheet extends CoordinatorLayout {

    private static final String TAG = "TimePickerBottomSheet";

    /**
     * Must be set before the done or close button is tapped: saveTimes calls it without a null
     * check, while the state callback checks for null.
     */
    private TimePickerBottomSheetInterface timePickerBottomSheetInterface;

    private BottomSheetBehavior bottomSheetBehavior;
    private TimePicker timePickerStart, timePickerEnd;
    private TextView tpStartTime, tpEndTime, tpDay;
    private Group groupStart, groupEnd;
    private ConstraintLayout bottomSheetHolder;
    private AutoTransition autoTransition;

    /**
     * Holds the working arrive and leave strings that the pickers, header labels and saveTimes all
     * read and write.
     */
    private FTPDataBindingHelper ftpHelper = new FTPDataBindingHelper();
    /**
     * Stays MONDAY until setTimes supplies the real day; it is reported back in onSaveHoursClick.
     */
    private TravelTimesView2.TravelTimesDay selectedDay = TravelTimesView2.TravelTimesDay.MONDAY;

    /**
     * Kept false by the transition listener while a group swap is animating, so taps during the
     * animation only recolour the labels.
     */
    private boolean doTransition = true;

    public TimePickerBottomSheet(Context context) {
        super(context);
        init();
    }

    public TimePickerBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimePickerBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setTimePickerBottomSheetInterface(TimePickerBottomSheetInterface timePickerBottomSheetInterface) {
        this.timePickerBottomSheetInterface = timePickerBottomSheetInterface;
    }

    private void init() {
        // Inflating with this as root makes the layout's views children of this view, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.bottom_sheet_time_picker, this);

        bottomSheetHolder = findViewById(R.id.bottom_sheet_holder);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetHolder);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the expanded state is forwarded; other states are ignored here.
                if (newState == BottomSheetBehavior.STATE_EXPANDED && timePickerBottomSheetInterface != null) {
                    timePickerBottomSheetInterface.onExpanded();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        initTransition();

        timePickerStart = findViewById(R.id.tp_time_picker_start);
        timePickerEnd = findViewById(R.id.tp_time_picker_end);

        // set mode depending on device time format
        timePickerStart.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        applyStyling(timePickerStart);
        timePickerEnd.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        applyStyling(timePickerEnd);

        // The listener fires on user scrolls and also when changeCurrentSelectedTime sets the hour
        // and minute. For example, 9 and 5 become "09:05". The listener runs only after init, so
        // tpStartTime is assigned by then.
        timePickerStart.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            ftpHelper.setArriveTime(String.format(Locale.getDefault(), "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute()));
            tpStartTime.setText(ftpHelper.getArriveTimeFormatted());
            tpEndTime.setText(ftpHelper.getLeaveTimeFormatted());
        });

        timePickerEnd.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            ftpHelper.setLeaveTime(String.format(Locale.getDefault(), "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute()));
            tpStartTime.setText(ftpHelper.getArriveTimeFormatted());
            tpEndTime.setText(ftpHelper.getLeaveTimeFormatted());
        });

        tpStartTime = findViewById(R.id.tp_start_time);
        tpEndTime = findViewById(R.id.tp_end_time);
        tpDay = findViewById(R.id.tp_day_tittle);
        groupStart = findViewById(R.id.groupStart);
        groupEnd = findViewById(R.id.groupEnd);
        TextView tpDone = findViewById(R.id.tp_done);
        ImageView tpCloseButton = findViewById(R.id.tp_tap_button);

        // Close and done both save, so dismissing also commits the chosen times.
        tpCloseButton.setOnClickListener(v -> saveTimes(true));

        tpDone.setOnClickListener(new TrackedViewOnClickListener(v -> {
           saveTimes(true);
        }));

        RelativeLayout rlTpStart = findViewById(R.id.tp_relative_holder_start);
        RelativeLayout rlTpEnd = findViewById(R.id.tp_relative_holder_end);

        rlTpStart.setOnClickListener(new TrackedViewOnClickListener(v -> changeCurrentSelectedTime(getContext(), true)));

        rlTpEnd.setOnClickListener(new TrackedViewOnClickListener(v -> changeCurrentSelectedTime(getContext(), false)));

    }

    /**
     * fromTap is always true at the shown call sites, so a successful save always hides the sheet.
     */
    private void saveTimes(boolean fromTap) {
        // Compares the raw strings. When they match, nothing is parsed, the interface is told, and
        // the sheet stays open for correction.
        if (ftpHelper.getArriveTime().equals(ftpHelper.getLeaveTime())) {
            timePickerBottomSheetInterface.onSameArriveLeaveTimeSelected();
        } else {
            // Splits at the last colon, so "08:30" gives 8 and 30. A string with no colon makes
            // lastIndexOf return -1, and substring then throws.
            int startHour = Integer.parseInt(ftpHelper.getArriveTime().substring(0, ftpHelper.getArriveTime().lastIndexOf(":")));
            int startMinute = Integer.parseInt(ftpHelper.getArriveTime().substring(ftpHelper.getArriveTime().lastIndexOf(":") + 1));

            int endHour = Integer.parseInt(ftpHelper.getLeaveTime().substring(0, ftpHelper.getLeaveTime().lastIndexOf(":")));
            int endMinute = Integer.parseInt(ftpHelper.getLeaveTime().substring(ftpHelper.getLeaveTime().lastIndexOf(":") + 1));

            timePickerBottomSheetInterface.onSaveHoursClick(selectedDay, startHour, startMinute, endHour, endMinute);

            if (fromTap) {
                // Hiding has to be re-enabled first because setTimes turned it off.
                bottomSheetBehavior.setHideable(true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }
    }

    /**
     * Highlights the chosen row with colour P2 and dims the other with N5. It then, only when no
     * transition is running, animates the swap to the matching picker group. Finally it moves that
     * picker to the time stored in ftpHelper.
     */
    private void changeCurrentSelectedTime(Context context, boolean isStart) {

        if (isStart) {
            tpStartTime.setTextColor(ContextCompat.getColor(context, R.color.P2));
            tpEndTime.setTextColor(ContextCompat.getColor(context, R.color.N5));

            // The time is parsed before the doTransition check, so a malformed string throws even
            // when no swap happens.
            int startHour = Integer.parseInt(ftpHelper.getArriveTime().substring(0, ftpHelper.getArriveTime().lastIndexOf(":")));
            int startMinute = Integer.parseInt(ftpHelper.getArriveTime().substring(ftpHelper.getArriveTime().lastIndexOf(":") + 1));

            if (doTransition) {
                TransitionManager.beginDelayedTransition(bottomSheetHolder, autoTransition);
                groupStart.setVisibility(VISIBLE);
                groupEnd.setVisibility(GONE);
                // Setting the picker triggers its time-changed listener. The listener writes the
                // same time back in "%02d:%02d" form, so it normalises the stored string.
                timePickerStart.setCurrentHour(startHour);
                timePickerStart.setCurrentMinute(startMinute);
            }
        } else {
            tpStartTime.setTextColor(ContextCompat.getColor(context, R.color.N5));
            tpEndTime.setTextColor(ContextCompat.getColor(context, R.color.P2));

            int endHour = Integer.parseInt(ftpHelper.getLeaveTime().substring(0, ftpHelper.getLeaveTime().lastIndexOf(":")));
            int endMinute = Integer.parseInt(ftpHelper.getLeaveTime().substring(ftpHelper.getLeaveTime().lastIndexOf(":") + 1));

            if (doTransition) {
                TransitionManager.beginDelayedTransition(bottomSheetHolder, autoTransition);
                groupStart.setVisibility(GONE);
                groupEnd.setVisibility(VISIBLE);
                timePickerEnd.setCurrentHour(endHour);
                timePickerEnd.setCurrentMinute(endMinute);

            }
        }

    }

    /**
     * Expects colon-separated "hour:minute" strings, because changeCurrentSelectedTime and
     * saveTimes split them at the last colon.
     */
    void setTimes(Context context, TravelTimesView2.TravelTimesDay selectedDay, String startHourRaw, String endHourRaw) {
        ftpHelper.setArriveTime(startHourRaw);
        ftpHelper.setLeaveTime(endHourRaw);

        // Maps the day to its localised label. The default branch leaves the previous label in
        // ftpHelper.
        switch (selectedDay) {
            case MONDAY: ftpHelper.setDay(context.getString(R.string.settings_day_mon));      break;
            case TUESDAY: ftpHelper.setDay(context.getString(R.string.settings_day_tue));     break;
            case WEDNESDAY: ftpHelper.setDay(context.getString(R.string.settings_day_wed));   break;
            case THURSDAY: ftpHelper.setDay(context.getString(R.string.settings_day_thu));    break;
            case FRIDAY: ftpHelper.setDay(context.getString(R.string.settings_day_fri));      break;
            case SATURDAY: ftpHelper.setDay(context.getString(R.string.settings_day_sat));    break;
            case SUNDAY: ftpHelper.setDay(context.getString(R.string.settings_day_sun));      break;
            default: break;
        }

        this.selectedDay = selectedDay;

        tpStartTime.setText(ftpHelper.getArriveTimeFormatted());
        tpEndTime.setText(ftpHelper.getLeaveTimeFormatted());
        tpDay.setText(ftpHelper.getDay());

        // Always opens on the start picker, whichever one was visible last time.
        changeCurrentSelectedTime(context, true);
        // Expanding and then disabling hiding stops the user from swiping the sheet away. The only
        // way out is saveTimes.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);

    }

    /**
     * Builds the one AutoTransition reused for every group swap, with the shared productive curve
     * and duration.
     */
    private void initTransition() {
        autoTransition = new AutoTransition();
        autoTransition.setInterpolator(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolator());
        autoTransition.setDuration(KintoMotionBezierInterpolator.getInstance().getProductiveInterpolatorDuration());
        autoTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                // Start and end toggle the flag that gates changeCurrentSelectedTime; the cancel,
                // pause and resume callbacks do not change it.
                doTransition = false;
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                doTransition = true;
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

    // Hides the selection dividers of the Time Picker's number pickers via reflection

    private void applyStyling(TimePicker tp) {
        // Looks up the platform's internal ids of the hour, minute and AM/PM pickers through the
        // system resources. If one is not found, findViewById returns null and the exception is
        // caught here, which skips the remaining pickers.
        Resources system = Resources.getSystem();

        try {
            int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
            int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
            int ampmNumberPickerId = system.getIdentifier("amPm", "id", "android");

            NumberPicker hourNumberPicker = tp.findViewById(hourNumberPickerId);
            NumberPicker minuteNumberPicker = tp.findViewById(minuteNumberPickerId);
            NumberPicker ampmNumberPicker = tp.findViewById(ampmNumberPickerId);

            setNumberPickerDividerColour(hourNumberPicker);
            setNumberPickerDividerColour(minuteNumberPicker);
            setNumberPickerDividerColour(ampmNumberPicker);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the NumberPicker's private mSelectionDivider drawable with a transparent
     * ColorDrawable. It then invalidates the picker so it redraws without the lines. On a
     * reflection failure the stack trace is printed and the default divider stays.
     */
    private void setNumberPickerDividerColour(NumberPicker numberPicker) {
        final int count = numberPicker.getChildCount();

        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable paintDivider = new ColorDrawable(Color.TRANSPARENT);
                dividerField.set(numberPicker, paintDivider);
                numberPicker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks from the sheet to its host: the saved times, expansion, and rejection of equal
     * times.
     */
    public interface TimePickerBottomSheetInterface {
        /**
         * The hours and minutes come from the strings held in ftpHelper. After a picker change,
         * the picker supplies them in 24-hour form.
         */
        void onSaveHoursClick(TravelTimesView2.TravelTimesDay day, int startHour, int startMinute, int endHour, int endMinute);

        void onExpanded();

        void onCollapsed();

        void onSameArriveLeaveTimeSelected();
    }

}
