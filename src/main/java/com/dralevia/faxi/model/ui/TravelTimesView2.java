/*
 * A ConstraintLayout custom view that edits a weekly commute schedule, with one on/off switch and
 * one tappable time holder per day, all backed by a single TTVDataBindingHelper bound to the
 * inflated layout. Tapping a holder passes that day's current time strings to a
 * TimePickerBottomSheet, and the sheet's save callback writes back through setValues, which
 * updates the helper, rebinds and notifies the host listener. Switch changes dim or restore the
 * day's text and report through the same listener. The helper's state is serialized three ways: a
 * batched JSON request for every day, the same request for currentSelectedDay alone, and a flat
 * parameter map.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.databinding.TravelTimes2LayoutBinding;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelTimesView2 extends ConstraintLayout {
    /**
     * Generated binding, created in init with this view as parent; it is null until a constructor
     * has run init.
     */
    private TravelTimes2LayoutBinding binder;
    /**
     * Assigned in init and read later by the error dialog and by the sheet callbacks, which need
     * string resources.
     */
    private Context mContext;

    /**
     * Holds every day's times and switch states; the layout reads it through the binding, and all
     * three serializers read it.
     */
    private TTVDataBindingHelper timeHelper = new TTVDataBindingHelper();
    /**
     * Host callback; every call site checks it for null, so the view works without one but then
     * reports nothing.
     */
    private TravelTimesView2Interface travelTimesInterface;
    /**
     * Stays null until setTimePickerBottomSheet is called; while it is null, tapping a day holder
     * does nothing.
     */
    private TimePickerBottomSheet timePickerBottomSheet = null;
    /**
     * Last day tapped, or toggled while a listener was attached; starts at MONDAY and decides
     * which day generateTravelTimesToUpdateForDay sends.
     */
    TravelTimesView2.TravelTimesDay currentSelectedDay = TravelTimesView2.TravelTimesDay.MONDAY;

    public void setTravelTimesInterface(final TravelTimesView2Interface travelTimesInterface) {
        this.travelTimesInterface = travelTimesInterface;
    }

    /**
     * The sheet must be non-null here, because createTimePickerDialog calls into it at once to
     * register this view's callbacks.
     */
    public void setTimePickerBottomSheet(TimePickerBottomSheet timePickerBottomSheet) {
        this.timePickerBottomSheet = timePickerBottomSheet;
        createTimePickerDialog(mContext);
    }

    /**
     * Inflation must come first, since every listener below reaches views through binder; binding
     * the helper lets the layout show its values.
     */
    private void init(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binder = TravelTimes2LayoutBinding.inflate(inflater, this, true);
        binder.setTimeHelper(timeHelper);
        // Switch listeners are registered before any check state is read, so later changes to a
        // switch run the dim and notify logic.
        handleOnSwitchClick();
        this.mContext = mContext;
        // The lambdas capture the constructor's context parameter rather than the field, so the
        // order of the field assignment above does not matter to them.
        binder.ttConstraintMondayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.MONDAY, timeHelper.getMondayArriveAt(), timeHelper.getMondayLeaveAt());
        }));
        binder.ttConstraintTuesdayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.TUESDAY, timeHelper.getTuesdayArriveAt(), timeHelper.getTuesdayLeaveAt());
        }));
        binder.ttConstraintWednesdayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.WEDNESDAY, timeHelper.getWednesdayArriveAt(), timeHelper.getWednesdayLeaveAt());
        }));
        binder.ttConstraintThursdayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.THURSDAY, timeHelper.getThursdayArriveAt(), timeHelper.getThursdayLeaveAt());
        }));
        binder.ttConstraintFridayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.FRIDAY, timeHelper.getFridayArriveAt(), timeHelper.getFridayLeaveAt());
        }));
        binder.ttConstraintSaturdayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.SATURDAY, timeHelper.getSaturdayArriveAt(), timeHelper.getSaturdayLeaveAt());
        }));
        binder.ttConstraintSundayHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
            setValuesForTimePicker(mContext, TravelTimesDay.SUNDAY, timeHelper.getSundayArriveAt(), timeHelper.getSundayLeaveAt());
        }));
        // Listeners fire only on changes, so the initial dim state is taken straight from the
        // helper here.
        checkSelectedDays();
    }

    /**
     * Installs the same pattern for each of the seven days: set the holder's alpha from the new
     * check state, then, only if it differs from the helper, store it and notify.
     */
    private void handleOnSwitchClick() {
        binder.ttSwitchMonday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintMondayHolder);
            } else {
                disableViews(binder.ttConstraintMondayHolder);
            }
            // The comparison stops a check state that already matches the helper from being
            // written or reported again; the alpha update above still runs either way.
            if (isChecked != timeHelper.isMondaySwitchOn()) {
                timeHelper.setMondaySwitchOn(isChecked);
                // The helper is updated even with no listener, but currentSelectedDay moves only
                // when one is attached.
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.MONDAY;
                    // Reports the helper's switch-change result, not checkIfEdited, so a time edit
                    // elsewhere does not affect this flag.
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
        binder.ttSwitchTuesday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintTuesdayHolder);
            } else {
                disableViews(binder.ttConstraintTuesdayHolder);
            }
            if (isChecked != timeHelper.isTuesdaySwitchOn()) {
                timeHelper.setTuesdaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.TUESDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
        binder.ttSwitchWednesday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintWednesdayHolder);
            } else {
                disableViews(binder.ttConstraintWednesdayHolder);
            }
            if (isChecked != timeHelper.isWednesdaySwitchOn()) {
                timeHelper.setWednesdaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.WEDNESDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
        binder.ttSwitchThursday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintThursdayHolder);
            } else {
                disableViews(binder.ttConstraintThursdayHolder);
            }
            if (isChecked != timeHelper.isThursdaySwitchOn()) {
                timeHelper.setThursdaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.THURSDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
        binder.ttSwitchFriday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintFridayHolder);
            } else {
                disableViews(binder.ttConstraintFridayHolder);
            }
            if (isChecked != timeHelper.isFridaySwitchOn()) {
                timeHelper.setFridaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.FRIDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });

        binder.ttSwitchSaturday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintSaturdayHolder);
            } else {
                disableViews(binder.ttConstraintSaturdayHolder);
            }
            if (isChecked != timeHelper.isSaturdaySwitchOn()) {
                timeHelper.setSaturdaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.SATURDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
        binder.ttSwitchSunday.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableViews(binder.ttConstraintSundayHolder);
            } else {
                disableViews(binder.ttConstraintSundayHolder);
            }
            if (isChecked != timeHelper.isSundaySwitchOn()) {
                timeHelper.setSundaySwitchOn(isChecked);
                if (travelTimesInterface != null) {
                    currentSelectedDay = TravelTimesDay.SUNDAY;
                    travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfSwitchAreChanged());
                }
            }
        });
    }

    /**
     * Sets alpha to 0.5 on direct children that are TextViews, including subclasses; nested
     * descendants and non-text views are untouched, and nothing is disabled, so holder taps still
     * open the picker.
     */
    private void disableViews(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view instanceof TextView) {
                view.setAlpha(0.5f);
            }
        }
    }

    /**
     * Reverses disableViews by restoring alpha 1 on the same set of direct TextView children.
     */
    private void enableViews(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view instanceof TextView) {
                view.setAlpha(1);
            }
        }
    }

    /**
     * Recomputes the dim state of all seven holders from the helper; it is needed whenever the
     * helper changes without a switch listener firing, as in init and fillUserWorkingHours.
     */
    private void checkSelectedDays () {
        if (timeHelper.isMondaySwitchOn()) {
            enableViews(binder.ttConstraintMondayHolder);
        } else {
            disableViews(binder.ttConstraintMondayHolder);
        }

        if (timeHelper.isTuesdaySwitchOn()) {
            enableViews(binder.ttConstraintTuesdayHolder);
        } else {
            disableViews(binder.ttConstraintTuesdayHolder);
        }

        if (timeHelper.isWednesdaySwitchOn()) {
            enableViews(binder.ttConstraintWednesdayHolder);
        } else {
            disableViews(binder.ttConstraintWednesdayHolder);
        }

        if (timeHelper.isThursdaySwitchOn()) {
            enableViews(binder.ttConstraintThursdayHolder);
        } else {
            disableViews(binder.ttConstraintThursdayHolder);
        }
        if (timeHelper.isFridaySwitchOn()) {
            enableViews(binder.ttConstraintFridayHolder);
        } else {
            disableViews(binder.ttConstraintFridayHolder);
        }
        if (timeHelper.isSaturdaySwitchOn()) {
            enableViews(binder.ttConstraintSaturdayHolder);
        } else {
            disableViews(binder.ttConstraintSaturdayHolder);
        }
        if (timeHelper.isSundaySwitchOn()) {
            enableViews(binder.ttConstraintSundayHolder);
        } else {
            disableViews(binder.ttConstraintSundayHolder);
        }
    }

    /**
     * The helper decides whether anything changed; only on a true result is the helper rebound so
     * the layout redraws, and the listener is told what checkIfEdited reports.
     */
    public void setValues(final TravelTimesDay day, final int arrHour, final int arrMin, final int leaveHour, final int leaveMin) {
        if (timeHelper.setValues(day, arrHour, arrMin, leaveHour, leaveMin)) {
            binder.setTimeHelper(timeHelper);
            if (travelTimesInterface != null) {
                travelTimesInterface.onTimeOrSwitchValueChanged(timeHelper.checkIfEdited());
            }
        }
    }

    /**
     * Loads saved hours into the helper and syncs the dim state before setDefaultValues runs, then
     * rebinds; it does not call the listener.
     */
    public void fillUserWorkingHours(TravelTimes travelTimes) {
        timeHelper.fillUserWorkingHours(travelTimes);
        checkSelectedDays();
        timeHelper.setDefaultValues();
        binder.setTimeHelper(timeHelper);
    }

    /**
     * Delegates to the helper's overall edited check.
     */
    public boolean checkIfEdited() {
        return timeHelper.checkIfEdited();
    }
    /**
     * Delegates to the helper's time-only edited check, which is also what the collapse callback
     * reports.
     */
    public boolean checkIfTimeEdited() {
        return timeHelper.checkIfTimeIsEdited();
    }

    /**
     * Callbacks for the host: a changed-state flag after each accepted edit or toggle, and open
     * and close events from the time picker sheet.
     */
    public interface TravelTimesView2Interface {
        void onTimeOrSwitchValueChanged(boolean edited);

        void onTimePickerExpanded();

        /**
         * Receives checkIfTimeEdited when the sheet closes.
         */
        void onTimePickerCollapsed(boolean valueWastEdited);
    }

    /**
     * Routes every sheet event back into this view; the sheet must already be set, since it is
     * used without a null check.
     */
    public void createTimePickerDialog(Context context) {
        timePickerBottomSheet.setTimePickerBottomSheetInterface(new TimePickerBottomSheet.TimePickerBottomSheetInterface() {
            @Override
            public void onSaveHoursClick(TravelTimesDay day, int startHour, int startMin, int endHour, int endMin) {
                // Going through setValues means picker saves get the same change check, rebind and
                // notification as any other edit.
                setValues(day, startHour, startMin, endHour, endMin);
            }

            @Override
            public void onSameArriveLeaveTimeSelected() {
                // Equal arrive and leave times are rejected with a dialog whose text comes from
                // string resources; nothing is stored in the helper.
                showErrorDialog(mContext.getString(R.string.working_hours_title), mContext.getString(R.string.arrive_and_departure_time));
            }

            @Override
            public void onExpanded() {
                if (travelTimesInterface != null) {
                    // Forwarded only when a host listener is attached.
                    travelTimesInterface.onTimePickerExpanded();
                }
            }

            @Override
            public void onCollapsed() {
                if (travelTimesInterface != null) {
                    // The flag reflects time edits only, as computed by the helper when the sheet
                    // closes.
                    travelTimesInterface.onTimePickerCollapsed(checkIfTimeEdited());
                }
            }
        });
    }

    /**
     * Records the day and passes the helper's current strings unchanged, so the sheet opens on the
     * values already shown; with no sheet set, currentSelectedDay is left as it was.
     */
    public void setValuesForTimePicker(Context context, TravelTimesDay day, String arrivalTime, String leaveByTime) {
        if (timePickerBottomSheet != null) {
            currentSelectedDay = day;
            timePickerBottomSheet.setTimes(context, day, arrivalTime, leaveByTime);
        }
    }

    /**
     * Non-cancelable dialog with a single negative OK button tagged "error_dialog_ok" and no click
     * handler of its own.
     */
    private void showErrorDialog(String title, String message) {
        new KintoDialog.KintoDialogBuilder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(mContext.getString(R.string.ok), "error_dialog_ok", null)
                .create().show();
    }

    /**
     * Every constructor calls init after super, because inflation needs this view as the parent.
     */
    public TravelTimesView2(Context context) {
        super(context);

        init(context);
    }

    /**
     * Constructor used for XML inflation; attributes go only to the superclass.
     */
    public TravelTimesView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Same as the others, with a default style passed through to ConstraintLayout.
     */
    public TravelTimesView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Builds
     * {"reqs":[{"method":"POST","uri":"/api/user/<userId>/traveltimes/?_method=PUT","qs":...}]}
     * for all seven days; userId is concatenated as given, and on a JSONException the error is
     * logged and "" is returned, so callers must treat an empty string as failure.
     */
    public String generateTravelTimesToUpdate(String userId) {
        JSONObject bodyJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();
        JSONArray reqsJSONArr = new JSONArray();
        try {
            // The helper's ArriveAt value goes into each "_leave" key and its LeaveAt value into
            // "_return"; every time string goes through Utils.convertLocalHHmmToUTCHHmmss and is
            // concatenated without URL encoding.
            String queryString = "oid=0" +
                    "&mon_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayArriveAt()) +
                    "&mon_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayLeaveAt()) +
                    "&tue_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayArriveAt()) +
                    "&tue_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayLeaveAt()) +
                    "&wed_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayArriveAt()) +
                    "&wed_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayLeaveAt()) +
                    "&thu_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayArriveAt()) +
                    "&thu_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayLeaveAt()) +
                    "&fri_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayArriveAt()) +
                    "&fri_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayLeaveAt()) +
                    "&sat_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayArriveAt()) +
                    "&sat_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayLeaveAt()) +
                    "&sun_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayArriveAt()) +
                    "&sun_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayLeaveAt())
                    ;
            //Activation
            //monday
            if (timeHelper.isMondaySwitchOn()) {
                // Each day's flag follows its fourteen time fields, as Y or N from the helper's
                // switch state; for example, Monday on and Tuesday off gives "&mon_on=Y&tue_on=N".
                queryString += "&mon_on=Y";
            } else {
                queryString +=  "&mon_on=N";
            }
            //tuesday
            if (timeHelper.isTuesdaySwitchOn()) {
                queryString += "&tue_on=Y";
            } else {
                queryString +=  "&tue_on=N";
            }
            //wednesday
            if (timeHelper.isWednesdaySwitchOn()) {
                queryString += "&wed_on=Y";
            } else {
                queryString +=  "&wed_on=N";
            }
            //thursday
            if (timeHelper.isThursdaySwitchOn()) {
                queryString += "&thu_on=Y";
            } else {
                queryString +=  "&thu_on=N";
            }
            //friday
            if (timeHelper.isFridaySwitchOn()) {
                queryString += "&fri_on=Y";
            } else {
                queryString +=  "&fri_on=N";
            }
            //saturday
            if (timeHelper.isSaturdaySwitchOn()) {
                queryString += "&sat_on=Y";
            } else {
                queryString +=  "&sat_on=N";
            }
            if (timeHelper.isSundaySwitchOn()) {
                queryString += "&sun_on=Y";
            } else {
                queryString +=  "&sun_on=N";
            }
            // Appended last, after all seven flags, so "app=A" ends the query string.
            queryString += "&app=A";
            // The request is sent as POST, with the intended verb carried as _method=PUT inside
            // the URI.
            requestJSON.put("method", "POST");
            requestJSON.put("uri", "/api/user/" + userId + "/traveltimes/?_method=PUT");
            requestJSON.put("qs", queryString);
            // A single request object is wrapped in the "reqs" array.
            reqsJSONArr.put(requestJSON);
            bodyJSON.put("reqs", reqsJSONArr);
            return bodyJSON.toString();
        } catch (JSONException e) {
            // Logged through both the stack trace and Logger before the empty-string result.
            e.printStackTrace();
            Logger.error("JSONException: " + e.toString());
            return "";
        }
    }

    /**
     * Same envelope as generateTravelTimesToUpdate but with only currentSelectedDay's fields. For
     * example, after Wednesday is switched off with a listener attached, qs is
     * "oid=0&wed_leave=<t>&wed_return=<t>&wed_on=N&app=A". If nothing has been tapped or toggled,
     * Monday is sent.
     */
    public String generateTravelTimesToUpdateForDay(String userId) {
        // The field is read once, so this one call works on a single day.
        TravelTimesView2.TravelTimesDay day = currentSelectedDay;
        JSONObject bodyJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();
        JSONArray reqsJSONArr = new JSONArray();
        try {
            // This starting value is only what the string holds before the switch; each case
            // replaces it with "oid=0" plus that day's fields.
            String queryString = "oid=0";
            // Every enum constant has its own case, and each case builds the same three keys with
            // the day's three-letter prefix.
            switch (day) {
                case MONDAY:
                    queryString = "oid=0"
                            + "&mon_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayArriveAt())
                            + "&mon_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayLeaveAt());
                    if (timeHelper.isMondaySwitchOn()) {
                        queryString += "&mon_on=Y";
                    } else {
                        queryString += "&mon_on=N";
                    }
                    break;
                case TUESDAY:
                    queryString = "oid=0"
                            + "&tue_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayArriveAt())
                            + "&tue_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayLeaveAt());
                    if (timeHelper.isTuesdaySwitchOn()) {
                        queryString += "&tue_on=Y";
                    } else {
                        queryString += "&tue_on=N";
                    }
                    break;
                case WEDNESDAY:
                    queryString = "oid=0"
                            + "&wed_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayArriveAt())
                            + "&wed_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayLeaveAt());
                    if (timeHelper.isWednesdaySwitchOn()) {
                        queryString += "&wed_on=Y";
                    } else {
                        queryString += "&wed_on=N";
                    }
                    break;
                case THURSDAY:
                    queryString = "oid=0"
                            + "&thu_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayArriveAt())
                            + "&thu_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayLeaveAt());
                    if (timeHelper.isThursdaySwitchOn()) {
                        queryString += "&thu_on=Y";
                    } else {
                        queryString += "&thu_on=N";
                    }
                    break;
                case FRIDAY:
                    queryString = "oid=0"
                            + "&fri_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayArriveAt())
                            + "&fri_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayLeaveAt());
                    if (timeHelper.isFridaySwitchOn()) {
                        queryString += "&fri_on=Y";
                    } else {
                        queryString += "&fri_on=N";
                    }
                    break;
                case SATURDAY:
                    queryString = "oid=0"
                            + "&sat_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayArriveAt())
                            + "&sat_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayLeaveAt());
                    if (timeHelper.isSaturdaySwitchOn()) {
                        queryString += "&sat_on=Y";
                    } else {
                        queryString += "&sat_on=N";
                    }
                    break;
                case SUNDAY:
                    queryString = "oid=0"
                            + "&sun_leave=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayArriveAt())
                            + "&sun_return=" + Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayLeaveAt());
                    if (timeHelper.isSundaySwitchOn()) {
                        queryString += "&sun_on=Y";
                    } else {
                        queryString += "&sun_on=N";
                    }
                    break;
            }
            // Appended after whichever day was built, just as in the full request.
            queryString += "&app=A";
            // Same POST-with-_method=PUT envelope and the same "reqs" wrapping as the full
            // request.
            requestJSON.put("method", "POST");
            requestJSON.put("uri", "/api/user/" + userId + "/traveltimes/?_method=PUT");
            requestJSON.put("qs", queryString);
            reqsJSONArr.put(requestJSON);
            bodyJSON.put("reqs", reqsJSONArr);
            return bodyJSON.toString();
        } catch (JSONException e) {
            // On failure the error is logged and "", not a partial body, is returned.
            e.printStackTrace();
            Logger.error("JSONException: " + e.toString());
            return "";
        }
    }



    /**
     * Returns the same fields as the full query string without "oid" and "app": fourteen converted
     * times plus seven Y/N flags, 21 keys in all. A HashMap keeps no key order, so callers must
     * not rely on one.
     */
    public Map<String, String> generateCommuteTimesAndDaysPayload() {
        Map<String, String> parameters = new HashMap<>();
        // Same key mapping as the query string: ArriveAt goes into "_leave" and LeaveAt into
        // "_return".
        parameters.put("mon_leave", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayArriveAt()));
        parameters.put("mon_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getMondayLeaveAt()));
        parameters.put("tue_leave", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayArriveAt()));
        parameters.put("tue_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getTuesdayLeaveAt()));
        parameters.put("wed_leave",  Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayArriveAt()));
        parameters.put("wed_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getWednesdayLeaveAt()));
        parameters.put("thu_leave",  Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayArriveAt()));
        parameters.put("thu_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getThursdayLeaveAt()));
        parameters.put("fri_leave",  Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayArriveAt()));
        parameters.put("fri_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getFridayLeaveAt()));
        parameters.put("sat_leave",  Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayArriveAt()));
        parameters.put("sat_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSaturdayLeaveAt()));
        parameters.put("sun_leave",  Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayArriveAt()));
        parameters.put("sun_return", Utils.convertLocalHHmmToUTCHHmmss(timeHelper.getSundayLeaveAt()));
        //Activation
        if (timeHelper.isMondaySwitchOn()) {
            // A flag is put for every day, so each "_on" key is present as either Y or N.
            parameters.put("mon_on", "Y");
        } else {
            parameters.put("mon_on", "N");
        }
        //tuesday
        if (timeHelper.isTuesdaySwitchOn()) {
            parameters.put("tue_on", "Y");
        } else {
            parameters.put("tue_on", "N");
        }
        //wednesday
        if (timeHelper.isWednesdaySwitchOn()) {
            parameters.put("wed_on", "Y");
        } else {
            parameters.put("wed_on", "N");
        }
        //thursday
        if (timeHelper.isThursdaySwitchOn()) {
            parameters.put("thu_on", "Y");
        } else {
            parameters.put("thu_on", "N");
        }
        //friday
        if (timeHelper.isFridaySwitchOn()) {
            parameters.put("fri_on", "Y");
        } else {
            parameters.put("fri_on", "N");
        }
        //saturday
        if (timeHelper.isSaturdaySwitchOn()) {
            parameters.put("sat_on", "Y");
        } else {
            parameters.put("sat_on", "N");
        }
        if (timeHelper.isSundaySwitchOn()) {
            parameters.put("sun_on", "Y");
        } else {
            parameters.put("sun_on", "N");
        }
        return parameters;
    }
    /**
     * Days in Monday-first order; they serve as keys for the picker, setValues and the per-day
     * serializer.
     */
    public enum TravelTimesDay {MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY}
}
