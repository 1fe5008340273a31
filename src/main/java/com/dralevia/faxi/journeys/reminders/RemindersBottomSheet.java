/*
 * Shows a reminder-frequency picker as a Material bottom sheet that starts hidden. expand()
 * records a screen event, opens the sheet and locks it open, then marks the frequency stored under
 * "remind" in the "Reminder_Prefs" preferences. Tapping a row stores that row's Scheduler type,
 * clears "schedule_ts", calls Scheduler to handle the reminder and hides the sheet. The header
 * button also hides it. Collapsed, expanded and hidden states are passed to an optional listener.
 */
package com.dralevia.faxi.journeys.reminders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.scheduler.Scheduler;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoBottomSheetHeader;

public class RemindersBottomSheet extends CoordinatorLayout {

    /**
     * Controls the bottom_sheet_holder view; expand() and hide() change its hideable flag together
     * with its state.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Optional; while it is null, state changes of the sheet are not reported to anyone.
     */
    private RemindersBottomSheetInterface journeyHistoryBottomSheetInterface;

    /**
     * One of six check-mark images, one per row; after setupUI() runs, exactly one of them is
     * visible.
     */
    private ImageView dontRemindCheck;

    private ImageView remindDayCheck;

    private ImageView remindWeekCheck;

    private ImageView remindTwoWeeksCheck;

    private ImageView remindMonthCheck;


    private ImageView remindYearCheck;

    /**
     * Holds the chosen frequency under "remind" and the "schedule_ts" entry that is removed on
     * every change.
     */
    private SharedPreferences reminderPrefs;

    public RemindersBottomSheet(@NonNull Context context) {
        super(context);
        init();
    }

    public RemindersBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemindersBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setRemindersBottomSheetInterface(RemindersBottomSheetInterface journeyHistoryBottomSheetInterface) {
        this.journeyHistoryBottomSheetInterface = journeyHistoryBottomSheetInterface;
    }

    /**
     * Every constructor ends here, so the lookups below rely on the inflated
     * bottom_sheet_reminders layout containing each of these ids.
     */
    private void init() {
        inflate(getContext(), R.layout.bottom_sheet_reminders, this);

        reminderPrefs = getContext().getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE);

        // "remind" values: 0 = don't remind, 1 = day, 2 = week, 3 = two weeks, 4 = month, 5 = year
        ConstraintLayout dontRemind = findViewById(R.id.dont_remind);
        // apply() updates the in-memory preferences at once and writes to disk later, so any read
        // of "remind" straight after the tap already sees the new type.
        dontRemind.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_DISABLE).apply();
            handleReminderScheduling();
        }));

        ConstraintLayout remindDay = findViewById(R.id.remind_every_day);
        remindDay.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_DAY).apply();
            handleReminderScheduling();
        }));

        ConstraintLayout remindWeek = findViewById(R.id.remind_every_week);
        remindWeek.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_WEEK).apply();
            handleReminderScheduling();
        }));

        ConstraintLayout remindTwoWeeks = findViewById(R.id.remind_every_two_weeks);
        remindTwoWeeks.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_TWO_WEEKS).apply();
            handleReminderScheduling();
        }));

        ConstraintLayout remindMonth = findViewById(R.id.remind_every_month);
        remindMonth.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_MONTH).apply();
            handleReminderScheduling();
        }));

        ConstraintLayout remindYear = findViewById(R.id.remind_every_year);
        remindYear.setOnClickListener(new TrackedViewOnClickListener(view -> {
            reminderPrefs.edit().putInt("remind", Scheduler.TYPE_YEAR).apply();
            handleReminderScheduling();
        }));

        dontRemindCheck = findViewById(R.id.dont_remind_arrow);
        remindDayCheck = findViewById(R.id.remind_every_day_arrow);
        remindWeekCheck = findViewById(R.id.remind_every_week_arrow);
        remindTwoWeeksCheck = findViewById(R.id.remind_every_two_weeks_arrow);
        remindMonthCheck = findViewById(R.id.remind_every_month_arrow);
        remindYearCheck = findViewById(R.id.remind_every_year_arrow);

        bottomSheetBehavior = BottomSheetBehavior.from((ConstraintLayout) findViewById(R.id.bottom_sheet_holder));
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only collapsed, expanded and hidden are forwarded; dragging and settling are
                // ignored, and changes that happen before a listener is set are not reported.
                if (journeyHistoryBottomSheetInterface != null) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            journeyHistoryBottomSheetInterface.onStateCollapsed();
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            journeyHistoryBottomSheetInterface.onStateExpanded();
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            journeyHistoryBottomSheetInterface.onStateHidden();
                            break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        KintoBottomSheetHeader header = findViewById(R.id.bottom_sheet_header);
        header.initTexts(getContext().getString(R.string.reminder), "reminder_done");
        header.setButtonOnClickListener(new TrackedViewOnClickListener(view -> hide()));

        // Starts closed, so the sheet is seen only after expand() is called.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * The sheet is locked open after expanding, so it cannot be swiped away. setupUI() then
     * refreshes the check marks from preferences, because a row tap only stores the value and
     * hides the sheet.
     */
    public void expand() {
        FirebaseEvents.trackReminderScreen();

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
        setupUI();
    }

    /**
     * Hideable must be switched back on first, because BottomSheetBehavior does not accept
     * STATE_HIDDEN while the sheet is not hideable.
     */
    public void hide() {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Shared by all six rows. It runs after the new "remind" value is applied, removes
     * "schedule_ts" before Scheduler is called with true, and then closes the sheet.
     */
    private void handleReminderScheduling() {
        reminderPrefs.edit().remove("schedule_ts").apply();
        Scheduler.handleWorkingHoursReminder(getContext(), true);
        hide();
    }

    /**
     * Hides all six checks, then shows exactly one. A stored TYPE_WEEK shows only remindWeekCheck.
     * A missing key, or any value other than the five frequency types, shows the don't-remind
     * check instead.
     */
    private void setupUI() {
        dontRemindCheck.setVisibility(GONE);
        remindDayCheck.setVisibility(GONE);
        remindWeekCheck.setVisibility(GONE);
        remindTwoWeeksCheck.setVisibility(GONE);
        remindMonthCheck.setVisibility(GONE);
        remindYearCheck.setVisibility(GONE);

        if (reminderPrefs.contains("remind")) {
            switch (reminderPrefs.getInt("remind", Scheduler.TYPE_DISABLE)) {
                case Scheduler.TYPE_DAY:
                    remindDayCheck.setVisibility(VISIBLE);
                    break;
                case Scheduler.TYPE_WEEK:
                    remindWeekCheck.setVisibility(VISIBLE);
                    break;
                case Scheduler.TYPE_TWO_WEEKS:
                    remindTwoWeeksCheck.setVisibility(VISIBLE);
                    break;
                case Scheduler.TYPE_MONTH:
                    remindMonthCheck.setVisibility(VISIBLE);
                    break;
                case Scheduler.TYPE_YEAR:
                    remindYearCheck.setVisibility(VISIBLE);
                    break;
                default:
                    dontRemindCheck.setVisibility(VISIBLE);
                    break;
            }
        } else {
            dontRemindCheck.setVisibility(VISIBLE);
        }
    }

    public interface RemindersBottomSheetInterface {

        void onStateExpanded();

        void onStateCollapsed();

        void onStateHidden();
    }
}
