/*
 * Shows one person's weekly leave and return times as a custom view: one grouped row, a row per
 * day, or an empty-state message when no day is switched on. readTimes picks the source, using the
 * signed-in user's stored TravelTimes when the home belongs to that user and a server request
 * otherwise. Both paths fill daysHelpers with seven entries from Monday to Sunday and then call
 * syncWorkingHoursUI, which chooses the layout and notifies the listener. The list and
 * readGeneration are shared state; each read resets them, and server replies from an older read
 * are dropped by comparing generations.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoTravelTimesCell;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTimesHelper extends ConstraintLayout {
    /**
     * Holds the days of the current read in weekday order, Monday at index 0. The row layouts read
     * it by fixed index, so when a sync runs with any day on it must hold all seven entries.
     */
    private ArrayList<DaysHelper> daysHelpers = new ArrayList<>();
    /**
     * Name put into the empty-state title; it is set at the start of each readTimes call.
     */
    private String name = "";
    /**
     * Increased on every reset, so a response that belongs to an earlier read can be ignored.
     */
    private int readGeneration = 0;

    // Layout
    private LinearLayout workingHoursHolder;
    private LinearLayout noWorkingHoursHolder;
    private TextView noWorkingHoursTitle;
    private TextView hoursUpdated;

    // Days Layout
    private KintoTravelTimesCell monLayout;
    private KintoTravelTimesCell tueLayout;
    private KintoTravelTimesCell wedLayout;
    private KintoTravelTimesCell thuLayout;
    private KintoTravelTimesCell friLayout;
    private KintoTravelTimesCell satLayout;
    private KintoTravelTimesCell sunLayout;
    /**
     * Single row used instead of the seven day rows when the working days can be shown as one
     * range.
     */
    private KintoTravelTimesCell groupLayout;

    public UserTimesHelper(Context context) {
        super(context);
        init();
    }

    public UserTimesHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserTimesHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view and caches its children. Every constructor calls it, so
     * all view fields are set before any read or sync touches them.
     */
    private void init(){
        inflate(getContext(), R.layout.user_times_helper_layout, this);

        workingHoursHolder = findViewById(R.id.dmp_working_hours_holder);
        noWorkingHoursHolder = findViewById(R.id.dmp_no_working_hours_holder);

        noWorkingHoursTitle = findViewById(R.id.dmp_no_title);
        hoursUpdated = findViewById(R.id.dmp_working_hours_updated);

        monLayout = findViewById(R.id.dmp_mon_holder);
        tueLayout = findViewById(R.id.dmp_tue_holder);
        wedLayout = findViewById(R.id.dmp_wed_holder);
        thuLayout = findViewById(R.id.dmp_thu_holder);
        friLayout = findViewById(R.id.dmp_fri_holder);
        satLayout = findViewById(R.id.dmp_sat_holder);
        sunLayout = findViewById(R.id.dmp_sun_holder);
        groupLayout = findViewById(R.id.dmp_group_hours_holder);
    }

    // -- Updates

    public void readTimes(Home home, UserTimeHelperListener callback){
        // The name is taken before reset so the empty-state text built later in syncWorkingHoursUI
        // belongs to this home.
        name = Utils.getUserNameInOrganisation(home);
        // Clearing here drops the days from any earlier read, and raising the generation silences
        // a server request still in flight.
        reset();
        // Only the signed-in user's own home is read from local data; for anyone else, or when
        // nobody is signed in, the server path below is used.
        if (UserHelper.getUser() != null && UserHelper.getUser().getId().equals(home.getUid())) {
            TravelTimes travelTimes = UserHelper.getTravelTimesForUser();
            // Without stored times nothing is added and syncWorkingHoursUI is not called, so the
            // view is left as it was and the listener is not notified.
            if (travelTimes != null) {

                // Stored times are formatted as they are; unlike the server path below, they are
                // not converted from UTC first.
                String mon_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getMon_leave(), 3);
                String mon_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getMon_return(), 3);
                String tue_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getTue_leave(), 3);
                String tue_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getTue_return(), 3);
                String wed_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getWed_leave(), 3);
                String wed_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getWed_return(), 3);
                String thu_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getThu_leave(), 3);
                String thu_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getThu_return(), 3);
                String fri_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getFri_leave(), 3);
                String fri_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getFri_return(), 3);
                String sat_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getSat_leave(), 3);
                String sat_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getSat_return(), 3);
                String sun_leave = InternationalisationHelper.formatTimeHHMM(travelTimes.getSun_leave(), 3);
                String sun_return = InternationalisationHelper.formatTimeHHMM(travelTimes.getSun_return(), 3);

                // Only the exact string "Y" turns a day on. Any other value adds an off entry with
                // empty times, which keeps the list at seven entries in weekday order.
                if(travelTimes.getMon_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_mon),
                            mon_leave,
                            mon_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_mon),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getTue_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_tue),
                            tue_leave,
                            tue_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_tue),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getWed_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_wed),
                            wed_leave,
                            wed_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_wed),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getThu_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_thu),
                            thu_leave,
                            thu_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_thu),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getFri_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_fri),
                            fri_leave,
                            fri_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_fri),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getSat_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_sat),
                            sat_leave,
                            sat_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_sat),
                            "",
                            "",
                            false));
                }

                if(travelTimes.getSun_on().equals("Y")){
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_sun),
                            sun_leave,
                            sun_return,
                            true));
                } else {
                    daysHelpers.add(new DaysHelper(
                            getContext().getString(R.string.settings_day_sun),
                            "",
                            "",
                            false));
                }

                // Local data carries no last-update text, so the updated line stays hidden.
                syncWorkingHoursUI(callback, "");
            }
        } else if (home != null){
            // Server path; parseUserTravelTimes resets again before it captures the generation.
            parseUserTravelTimes(home.getUid(), callback);
        }
    }

    /**
     * Requests the person's travel times and fills daysHelpers from the first record of the reply,
     * converting each time from UTC to local before formatting. Each branch of a
     * current-generation reply, including error and malformed replies, ends in a
     * syncWorkingHoursUI call.
     */
    private void parseUserTravelTimes(String userId, UserTimeHelperListener callback){
        reset();
        // Captured so each callback can tell whether a newer read or reset happened while this
        // request was pending. If one did, the reply is ignored rather than mixed into the newer
        // list.
        final int requestGeneration = readGeneration;

        NetworkController.getInstance().getUserTravelTimes(userId, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                if (requestGeneration != readGeneration) {
                    return;
                }
                try {
                    // getJSONArray throws when the key is missing or is not an array, and that
                    // lands in the catch below.
                    JSONArray travelTimes = result.getJSONArray("traveltimes");
                    // An empty array adds no days, so the sync below shows the no-working-hours
                    // message.
                    if(travelTimes != null && travelTimes.length() > 0){
                        // Only the first record is read; any further records are ignored.
                        JSONObject travelTimeObject = travelTimes.getJSONObject(0);
                        if(travelTimeObject != null){
                            // A missing flag counts as off. For an on day, a missing time falls
                            // back to "09:00:00" before the UTC-to-local conversion and
                            // formatting. Off days still add an entry so the indices stay Monday
                            // to Sunday.
                            if(travelTimeObject.optString("mon_on", "N").equals("Y")){
                                String mon_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("mon_leave", "09:00:00")), 3);
                                String mon_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("mon_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_mon),
                                        mon_leave,
                                        mon_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_mon),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("tue_on", "N").equals("Y")){
                                String tue_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("tue_leave", "09:00:00")), 3);
                                String tue_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("tue_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_tue),
                                        tue_leave,
                                        tue_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_tue),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("wed_on", "N").equals("Y")){
                                String wed_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("wed_leave", "09:00:00")), 3);
                                String wed_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("wed_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_wed),
                                        wed_leave,
                                        wed_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_wed),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("thu_on", "N").equals("Y")){
                                String thu_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("thu_leave", "09:00:00")), 3);
                                String thu_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("thu_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_thu),
                                        thu_leave,
                                        thu_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_thu),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("fri_on", "N").equals("Y")){
                                String fri_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("fri_leave", "09:00:00")), 3);
                                String fri_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("fri_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_fri),
                                        fri_leave,
                                        fri_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_fri),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("sat_on", "N").equals("Y")){
                                String sat_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("sat_leave", "09:00:00")), 3);
                                String sat_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("sat_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_sat),
                                        sat_leave,
                                        sat_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_sat),
                                        "",
                                        "",
                                        false));
                            }

                            if(travelTimeObject.optString("sun_on", "N").equals("Y")){
                                String sun_leave = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("sun_leave", "09:00:00")), 3);
                                String sun_return = InternationalisationHelper.formatTimeHHMM(Utils.convertUTCToLocalTimeHHmm(travelTimeObject.optString("sun_return", "09:00:00")), 3);
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_sun),
                                        sun_leave,
                                        sun_return,
                                        true));
                            } else {
                                daysHelpers.add(new DaysHelper(
                                        getContext().getString(R.string.settings_day_sun),
                                        "",
                                        "",
                                        false));
                            }

                            // last_update holds a JSON object stored as a string, for example
                            // {"value":3,"unit":"days"}. An empty value or the text "null" means
                            // there is none, and the updated line is hidden.
                            String lastUpdate = travelTimeObject.optString("last_update", "");
                            if(lastUpdate != null && !lastUpdate.equals("null") && !lastUpdate.equals("")) {
                                // A string that is not valid JSON throws here. The catch then
                                // syncs without update text and still shows the seven days already
                                // collected.
                                JSONObject travelTimeObjectLastUpdate = new JSONObject(lastUpdate);
                                int value = travelTimeObjectLastUpdate.optInt("value", 1);
                                String units = travelTimeObjectLastUpdate.optString("unit", "days");
                                // The unit chooses the plural resource: "hours" and "days" map to
                                // their own, and any other unit falls back to weeks. Missing
                                // fields default to a value of 1 and the unit "days".
                                int unitStringId = units.equals("hours") ? R.plurals.hours_plural : (units.equals("days") ? R.plurals.days_plural : R.plurals.weeks_plural);
                                // Zero hours shows the recently-updated string instead of a count.
                                // Otherwise {VALUE} and {UNIT} are filled in: for value 3 and unit
                                // "days", {VALUE} becomes "3" and {UNIT} becomes the days plural
                                // form chosen for quantity 3.
                                String lastHoursUpdateText = value == 0 && units.equals("hours") ? getContext().getString(R.string.recently_updated) : getContext().getString(R.string.last_updated_text)
                                        .replace("{VALUE}", String.valueOf(value))
                                        .replace("{UNIT}", getContext().getResources().getQuantityString(unitStringId, value));

                                syncWorkingHoursUI(callback, lastHoursUpdateText);
                            } else {
                                syncWorkingHoursUI(callback, "");
                            }
                        } else {
                            // Without a record object no days were added, so the empty state is
                            // shown.
                            syncWorkingHoursUI(callback, "");
                        }
                    } else {
                        syncWorkingHoursUI(callback, "");
                    }
                } catch (JSONException e) {
                    syncWorkingHoursUI(callback, "");
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors for a superseded request are dropped too, so they cannot overwrite a
                // newer read's view.
                if (requestGeneration != readGeneration) {
                    return;
                }
                // A failed request leaves the list empty, so the no-working-hours message is
                // shown.
                syncWorkingHoursUI(callback, "");
            }
        });
    }

    /**
     * Rebuilds the visible rows from daysHelpers and then notifies the listener. It runs at the
     * end of every completed read, local or remote.
     */
    private void syncWorkingHoursUI(UserTimeHelperListener callback, String lastUpdateText){
        // All rows are hidden first so rows from an earlier read do not stay visible when the new
        // layout shows fewer of them.
        hideLayouts();

        if (checkIfHasWorkingHours()) {
            // The layout choice reads daysHelpers by index, so it runs only here, where at least
            // one day is on.
            prepareLayoutToBeGroupedOrNot();
            workingHoursHolder.setVisibility(VISIBLE);

            // Null or empty text hides the updated line rather than showing a blank one.
            if(lastUpdateText != null && !lastUpdateText.equals("")) {
                hoursUpdated.setVisibility(VISIBLE);
                hoursUpdated.setText(lastUpdateText);
            } else {
                hoursUpdated.setVisibility(GONE);
            }
            noWorkingHoursHolder.setVisibility(GONE);
        } else {
            workingHoursHolder.setVisibility(GONE);
            hoursUpdated.setVisibility(GONE);
            noWorkingHoursHolder.setVisibility(VISIBLE);
            // {NAME} is replaced with the name set in readTimes.
            noWorkingHoursTitle.setText(getContext().getString(R.string.no_working_hours).replace("{NAME}", name));
        }

        // The listener is optional; when one is given, it is called after the views are updated in
        // either branch.
        if(callback != null){
            callback.onReadTimes();
        }
    }

    /**
     * Returns true as soon as one entry is on; an empty list gives false.
     */
    private boolean checkIfHasWorkingHours(){
        boolean hasHours = false;
        for (DaysHelper d : daysHelpers){
            if(d.dayOn){
                hasHours = true;
                break;
            }
        }
        return hasHours;
    }

    private void reset(){
        // Raising the generation before clearing makes any reply already in flight fail its
        // generation check.
        readGeneration++;
        daysHelpers.clear();
    }

    // -- Kinto Hours Rows

    private void hideLayouts(){
        // The group row is hidden too, since a read may switch from grouped to per-day rows.
        monLayout.setVisibility(GONE);
        tueLayout.setVisibility(GONE);
        wedLayout.setVisibility(GONE);
        thuLayout.setVisibility(GONE);
        friLayout.setVisibility(GONE);
        satLayout.setVisibility(GONE);
        sunLayout.setVisibility(GONE);
        groupLayout.setVisibility(GONE);
    }

    /**
     * Days are grouped into one row only when the on days form one unbroken run and all share the
     * same leave and return times. For example, Monday to Friday, each 08:00 to 17:00, gives one
     * row, while Monday and Wednesday give two rows even with equal times.
     */
    private void prepareLayoutToBeGroupedOrNot(){
        if(checkForBreakBetweenDays()){
            prepareLayoutForNonGroupedDays();
        } else {
            if(checkIfAllDaysHaveSameTime()){
                prepareLayoutForGroupedDays();
            } else {
                prepareLayoutForNonGroupedDays();
            }
        }
    }

    /**
     * Compares the leave and return times of every on day with those of the first one. Fewer than
     * two on days gives false, so a single working day is shown as its own row rather than as a
     * range.
     */
    private boolean checkIfAllDaysHaveSameTime(){
        boolean sameTimeAllDays = false;

        ArrayList<DaysHelper> dayList = new ArrayList<>();
        for(int i = 0; i < daysHelpers.size(); i ++){
            if(daysHelpers.get(i).dayOn){
                dayList.add(daysHelpers.get(i));
            }
        }

        if(dayList.size() > 1) {
            String timeW = dayList.get(0).timeW;
            String timeH = dayList.get(0).timeH;

            for (int i = 1; i < dayList.size(); i++) {
                if (!timeH.equals(dayList.get(i).timeH) || !timeW.equals(dayList.get(i).timeW)) {
                    return false;
                }
            }
            sameTimeAllDays = true;
        }
        return sameTimeAllDays;
    }

    /**
     * Shows one row per on day, mapping index 0 to Monday through index 6 to Sunday, so
     * daysHelpers must hold all seven entries in that order. timeH carries the leave time and
     * timeW the return time, as both read paths build the entries.
     */
    private void prepareLayoutForNonGroupedDays(){
        if(daysHelpers.get(0).dayOn){
            monLayout.setVisibility(VISIBLE);
            monLayout.setTexts(daysHelpers.get(0).day, daysHelpers.get(0).timeH, daysHelpers.get(0).timeW);
        }
        if(daysHelpers.get(1).dayOn){
            tueLayout.setVisibility(VISIBLE);
            tueLayout.setTexts(daysHelpers.get(1).day, daysHelpers.get(1).timeH, daysHelpers.get(1).timeW);
        }
        if(daysHelpers.get(2).dayOn){
            wedLayout.setVisibility(VISIBLE);
            wedLayout.setTexts(daysHelpers.get(2).day, daysHelpers.get(2).timeH, daysHelpers.get(2).timeW);
        }
        if(daysHelpers.get(3).dayOn){
            thuLayout.setVisibility(VISIBLE);
            thuLayout.setTexts(daysHelpers.get(3).day, daysHelpers.get(3).timeH, daysHelpers.get(3).timeW);
        }
        if(daysHelpers.get(4).dayOn){
            friLayout.setVisibility(VISIBLE);
            friLayout.setTexts(daysHelpers.get(4).day, daysHelpers.get(4).timeH, daysHelpers.get(4).timeW);
        }
        if(daysHelpers.get(5).dayOn){
            satLayout.setVisibility(VISIBLE);
            satLayout.setTexts(daysHelpers.get(5).day, daysHelpers.get(5).timeH, daysHelpers.get(5).timeW);
        }
        if(daysHelpers.get(6).dayOn){
            sunLayout.setVisibility(VISIBLE);
            sunLayout.setTexts(daysHelpers.get(6).day, daysHelpers.get(6).timeH, daysHelpers.get(6).timeW);
        }
    }

    /**
     * Reached only after checkIfAllDaysHaveSameTime found at least two on days, so dayList is
     * never empty here.
     */
    private void prepareLayoutForGroupedDays(){
        ArrayList<DaysHelper> dayList = new ArrayList<>();
        for(DaysHelper d : daysHelpers){
            if(d.dayOn){
                dayList.add(d);
            }
        }

        String timeH = dayList.get(0).timeH;
        String timeW = dayList.get(0).timeW;

        // The title spans the first to the last on day. With Tuesday to Thursday on, it is the
        // Tuesday label, then " - ", then the Thursday label. The times come from the first day,
        // since all of them are equal.
        String title = dayList.get(0).day + " - " + dayList.get(dayList.size()-1).day;
        groupLayout.setVisibility(VISIBLE);
        groupLayout.setTexts(title, timeH, timeW);
    }

    /**
     * Returns true when an on day appears after an off day that itself follows an on day, meaning
     * the on days are not one run. With Monday and Wednesday on, Tuesday at index 1 is off after
     * an on day and the scan from index 1 finds Wednesday, so the result is true. With only
     * Saturday and Sunday on, no on-to-off step is followed by an on day, so the result is false.
     * The week does not wrap, so Sunday and Monday on counts as a break.
     */
    private boolean checkForBreakBetweenDays(){
        boolean isItContiguous = true;

        // lastDay tracks whether the previous day was on.
        boolean lastDay = daysHelpers.get(0).dayOn;
        for(int i = 1; i < daysHelpers.size(); i++){
            if(lastDay){
                if(!daysHelpers.get(i).dayOn){

                    lastDay = false;
                    // Scans the rest of the week once. If nothing there is on, later iterations
                    // find no on day either and the loop ends.
                    for (int j = i ; j < daysHelpers.size(); j++){
                        if(daysHelpers.get(j).dayOn){
                            return true;
                        }
                    }

                }
            }
            if(daysHelpers.get(i).dayOn){
                lastDay = true;
            }
        }

        // isItContiguous is never changed, so reaching here returns false, meaning no break was
        // found.
        return !isItContiguous;
    }

    // -- Subclasses

    private static class DaysHelper {
        /**
         * day is the localized label, timeH the formatted leave time and timeW the formatted
         * return time; both times are empty when dayOn is false.
         */
        String day;
        String timeH;
        String timeW;
        boolean dayOn;

        public DaysHelper(String day, String timeH, String timeW, boolean dayOn) {
            this.day = day;
            this.timeH = timeH;
            this.timeW = timeW;
            this.dayOn = dayOn;
        }
    }


    /**
     * Signals that a read finished and the view has been updated; syncWorkingHoursUI calls it.
     */
    interface UserTimeHelperListener {
        void onReadTimes();
    }
}
