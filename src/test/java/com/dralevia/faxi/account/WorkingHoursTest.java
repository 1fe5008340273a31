/*
 * Covers the working hours screen in three flows. From the journeys tab, a changed Tuesday start
 * is saved on the server, a car registration is added and the car-added banner shows on return. In
 * the setup flow started with onboarding extras, the change is not saved but passed to
 * PlanCommuteActivity as a batched query. From the account tab, the reminder sheet schedules and
 * then cancels a weekly alarm. travelTimes() turns the asynchronous getTravelTimes callback into a
 * blocking read, used to wait for a save and to check that none happened. reminder() picks the
 * reminder alarm out by its intent action.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.findCommunity.PlanCommuteActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WorkingHoursTest {

    /** From the journeys tab, a new Tuesday time is saved, a car is added and the banner shows on return. */
    @Test
    public void workingHoursSavesTimesAndAddsACar() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.signedIn(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        nav.findViewById(R.id.journeys_working_hours).performClick();
        Intent request = AccountSettingsScreens.started(nav, WorkingHoursActivity.class);
        WorkingHoursActivity hours = AccountSettingsScreens.open(WorkingHoursActivity.class, request);

        ViewGroup tuesday = hours.findViewById(R.id.tt_constraint_tuesday_holder);
        tuesday.performClick();
        TimePicker start = hours.findViewById(R.id.tp_time_picker_start);
        start.setHour(8);
        start.setMinute(15);
        hours.findViewById(R.id.tp_done).performClick();
        // The Tuesday row's second child shows the chosen time; startsWith allows text after 8:15.
        assertTrue(((TextView) tuesday.getChildAt(1)).getText().toString().startsWith("8:15"));

        AtomicReference<JSONObject> saved = new AtomicReference<>();
        // Polls the server until tue_leave matches; the server holds UTC HH:mm:ss, so the local
        // 08:15 is converted with the app's own helper.
        Backend.await(() -> {
            JSONObject times = travelTimes();
            saved.set(times);
            return times != null && times.optString("tue_leave").equals(Utils.convertLocalHHmmToUTCHHmmss("08:15"));
        });
        // Monday and Wednesday were not edited here and are expected to keep matching values.
        assertEquals(saved.get().optString("wed_leave"), saved.get().optString("mon_leave"));

        hours.findViewById(R.id.working_hours_registration_number).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dr_registration_number)).setText("GT21 CAR");
        dialog.findViewById(R.id.dr_add_car).performClick();
        Backend.await(() -> "GT21 CAR".equals(UserHelper.getUser().getVrm()));
        // Adding a car also sets candrive to Y.
        assertEquals("Y", UserHelper.getUser().getCandrive());

        // Back closes the screen; passing its result to nav makes the car-added banner appear.
        hours.onBackPressed();
        AccountSettingsScreens.returnResult(nav, request, hours);
        TextView banner = nav.findViewById(R.id.nv_title);
        assertEquals(nav.getString(R.string.notification_car_added_title), banner.getText().toString());

        // Clears the registration and candrive and resets need to DP on the server, then waits for
        // either callback so later tests start from the same account.
        Map<String, String> undo = new HashMap<>();
        undo.put("vrm", "");
        undo.put("candrive", "N");
        undo.put("need", "DP");
        AtomicReference<Object> done = new AtomicReference<>();
        NetworkController.getInstance().updateUserInfo(undo, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                done.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                done.set(error);
            }
        });
        Backend.await(() -> done.get() != null);
    }

    /**
     * In the setup flow (started as OnboardingV2 starts it): a changed time is not sent, Next
     * hands the whole week to PlanCommuteActivity, and its OK closes the screen with OK.
     */
    @Test
    public void setupFlowHandsTheWeekToPlanCommute() throws Exception {
        Backend.pointAppAtBackend();
        // logIn is asserted to return null, which these tests use as the sign of a successful
        // login.
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        // These extras are what onboarding passes: org id, password, adminOnly, the continue
        // button shown and the registration section hidden.
        Intent setup = new Intent(RuntimeEnvironment.getApplication(), WorkingHoursActivity.class)
                .putExtra("EXTRA_ORG_ID", "1").putExtra("EXTRA_PWD", BackendServer.ALICE_PASSWORD)
                .putExtra("adminOnly", true).putExtra("showContinueButton", true).putExtra("hideRegistration", true);
        WorkingHoursActivity hours = AccountSettingsScreens.open(WorkingHoursActivity.class, setup);
        assertEquals(View.GONE, hours.findViewById(R.id.working_hours_registration_holder).getVisibility());

        hours.findViewById(R.id.tt_constraint_friday_holder).performClick();
        ((TimePicker) hours.findViewById(R.id.tp_time_picker_start)).setHour(6);
        hours.findViewById(R.id.tp_done).performClick();
        hours.findViewById(R.id.working_hours_next).performClick();

        Intent plan = AccountSettingsScreens.started(hours, PlanCommuteActivity.class);
        assertEquals("1", plan.getStringExtra("EXTRA_ORG_ID"));
        // The week travels in the TIMES extra as JSON with a reqs array; the first entry's qs
        // query string holds the day fields.
        JSONObject batch = new JSONObject(plan.getStringExtra("TIMES")).getJSONArray("reqs").getJSONObject(0);
        // The ampersands on both sides make the match cover the whole fri_leave value.
        assertTrue(batch.getString("qs").contains("&fri_leave=" + Utils.convertLocalHHmmToUTCHHmmss("06:30") + "&"));
        assertTrue(batch.getString("qs").contains("&sat_on=Y&sun_on=Y&app=A"));
        // The server still has 07:30 for Friday, so the screen sent nothing itself in this flow.
        assertEquals(Utils.convertLocalHHmmToUTCHHmmss("07:30"), travelTimes().optString("fri_leave"));

        // Plan commute answering OK makes this screen finish with OK as well.
        shadowOf(hours).receiveResult(plan, Activity.RESULT_OK, null);
        assertTrue(hours.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hours).getResultCode());
    }

    /** The reminder sheet of the account tab's working hours arms a weekly alarm, then cancels it. */
    @Test
    public void reminderFrequencyArmsAndCancelsTheAlarm() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_working_hours);
        WorkingHoursActivity hours = AccountSettingsScreens.open(WorkingHoursActivity.class,
                AccountSettingsScreens.started(nav, WorkingHoursActivity.class));
        // The shadow alarm manager lists scheduled alarms, so the test can inspect one and later
        // see it gone.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) hours.getSystemService(Context.ALARM_SERVICE));

        // The toolbar's right text opens the reminder sheet.
        hours.findViewById(R.id.kinto_toolbar_right_text).performClick();
        hours.findViewById(R.id.remind_every_week).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The interval extra is one week in ms: 86,400,000 × 7 = 604,800,000.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, fired.getLongExtra("interval", 0));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm is expected at 9 o'clock on the locale's first day of the week, and in the
        // future.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.getFirstDayOfWeek(), at.get(Calendar.DAY_OF_WEEK));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        hours.findViewById(R.id.kinto_toolbar_right_text).performClick();
        // Reopening the sheet shows the weekly choice marked by its arrow.
        assertEquals(View.VISIBLE, hours.findViewById(R.id.remind_every_week_arrow).getVisibility());
        hours.findViewById(R.id.dont_remind).performClick();
        // Don't remind removes the alarm, so no alarm with the reminder action remains.
        assertNull(reminder(alarms));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the workingHoursReminder
     * action, or null when none does; other alarms the app sets are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("workingHoursReminder".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Blocks until getTravelTimes answers, then returns the JSON on success or null on error, so
     * callers can poll with it or check server state directly.
     */
    private static JSONObject travelTimes() {
        AtomicReference<Object> answer = new AtomicReference<>();
        NetworkController.getInstance().getTravelTimes(new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                answer.set(result);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                answer.set(error);
            }
        });
        Backend.await(() -> answer.get() != null);
        return answer.get() instanceof JSONObject ? (JSONObject) answer.get() : null;
    }
}
