package com.dralevia.faxi.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.model.entities.Entity;
import com.android.volley.VolleyError;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import backendstub.BackendServer;

/** The alarms Scheduler arms and ScheduledEventReceiver handles. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Set anew by setUp before each test, since each test runs with a new application and new
     * system services.
     */
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointAppAtBackend();
        app = RuntimeEnvironment.getApplication();
        // The shadow lists the alarms that are scheduled and not cancelled, which is the list
        // alarm() searches.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries an intent with that action, or
     * null when none does, so a null result is how the tests check that an alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Delivers the alarm's broadcast to its receiver, as AlarmManager does when it goes off. */
    private void fire(ShadowAlarmManager.ScheduledAlarm a) {
        // The PendingIntent's saved intent is the broadcast the alarm would send, extras included.
        Intent intent = shadowOf(a.operation).getSavedIntent();
        // Calls the receiver directly instead of sending a broadcast, so it runs at once on the
        // test thread.
        new ScheduledEventReceiver().onReceive(app, intent);
        // Runs whatever the receiver posted to the main looper, so its effects are in place for
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the time in the default time zone, so the HOUR_OF_DAY and MINUTE checks below are on
     * the device's local clock.
     */
    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /**
     * Fetches the user data for the selected organisation and waits until either callback has run;
     * an error also ends the wait, so this step by itself never fails a test. The test that uses
     * it logs in first.
     */
    private void loadUserData() {
        AtomicBoolean done = new AtomicBoolean();
        NetworkController.getInstance().getUserData(UserHelper.getSelectedOrganisation().getId(),
                new NetworkController.EntityServerCallback() {
                    @Override
                    public void onSuccessResponse(Entity response) {
                        done.set(true);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        done.set(true);
                    }
                });
        Backend.await(done::get);
    }

    @Test
    public void theParkAndRideReminderIsArmedForSevenAndNotifiesDaily() {
        // logIn returns the VolleyError, so null means the login succeeded.
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        loadUserData();
        // Turns the reminder on in the preference that handlePNRReminder reads; turning it off at
        // the end and calling again removes the alarm.
        app.getSharedPreferences("ParkNRide_prefs", Context.MODE_PRIVATE).edit().putBoolean("PnR_reminder", true).apply();

        Scheduler.handlePNRReminder(app, false);

        ShadowAlarmManager.ScheduledAlarm armed = alarm("pnrLN");
        assertNotNull(armed);
        // The next 07:00 must lie ahead of now and at most a day away: at 08:30 that is tomorrow's
        // 07:00, 22.5 hours ahead, and at 06:00 it is today's, one hour ahead.
        Calendar when = at(armed.getTriggerAtMs());
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, when.get(Calendar.MINUTE));
        assertTrue(armed.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(armed.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        fire(armed);

        // Notification id 410 carries the P&R reminder, and tapping it opens the app with the data
        // "appop=pnrreminder".
        Notification n = shadowOf(notifications).getNotification(410);
        assertEquals(app.getString(R.string.parkNRide_daily_reminder),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("appop=pnrreminder", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Firing re-arms the same action about one day ahead; the one-minute tolerance absorbs the
        // time the test itself takes.
        long next = alarm("pnrLN").getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(next - AlarmManager.INTERVAL_DAY) < 60_000);

        // Switching the reminder off cancels the alarm.
        app.getSharedPreferences("ParkNRide_prefs", Context.MODE_PRIVATE).edit().putBoolean("PnR_reminder", false).apply();
        Scheduler.handlePNRReminder(app, false);
        assertNull(alarm("pnrLN"));
    }

    @Test
    public void workingHoursReminderTimesFollowThePreference() {
        // The "remind" int in this file picks the frequency; each block below sets it, re-arms
        // with true and reads the reminder alarm again.
        android.content.SharedPreferences prefs = app.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE);

        prefs.edit().putInt("remind", Scheduler.TYPE_DAY).apply();
        Scheduler.handleWorkingHoursReminder(app, true);
        Calendar day = at(alarm("workingHoursReminder").getTriggerAtMs());
        assertEquals(9, day.get(Calendar.HOUR_OF_DAY));
        assertTrue(day.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(day.getTimeInMillis() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        // handleWorkingHoursReminder also stores the chosen trigger time under schedule_ts.
        assertEquals(day.getTimeInMillis(), prefs.getLong("schedule_ts", 0));

        prefs.edit().putInt("remind", Scheduler.TYPE_WEEK).apply();
        Scheduler.handleWorkingHoursReminder(app, true);
        Calendar week = at(alarm("workingHoursReminder").getTriggerAtMs());
        // Weekly reminders fall on the Calendar's first day of the week, which depends on the
        // default locale, so the test compares with getFirstDayOfWeek instead of a fixed weekday.
        assertEquals(week.getFirstDayOfWeek(), week.get(Calendar.DAY_OF_WEEK));
        assertTrue(week.getTimeInMillis() > System.currentTimeMillis());

        prefs.edit().putInt("remind", Scheduler.TYPE_MONTH).apply();
        Scheduler.handleWorkingHoursReminder(app, true);
        // For a monthly reminder the interval extra is the trigger month's length in days: a
        // trigger on 1 April gives 30 × INTERVAL_DAY, one on 1 March 31 × INTERVAL_DAY.
        ShadowAlarmManager.ScheduledAlarm month = alarm("workingHoursReminder");
        Calendar first = at(month.getTriggerAtMs());
        assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
        assertEquals(AlarmManager.INTERVAL_DAY * first.getActualMaximum(Calendar.DAY_OF_MONTH),
                shadowOf(month.operation).getSavedIntent().getLongExtra("interval", 0));

        prefs.edit().putInt("remind", Scheduler.TYPE_DISABLE).apply();
        Scheduler.handleWorkingHoursReminder(app, true);
        // TYPE_DISABLE leaves no reminder alarm at all.
        assertNull(alarm("workingHoursReminder"));
    }

    @Test
    public void theWorkingHoursReminderIsABannerInTheForegroundAndANotificationInTheBackground() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        app.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE).edit().putInt("remind", Scheduler.TYPE_DAY).apply();
        Scheduler.handleWorkingHoursReminder(app, true);

        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity activity = controller.get();
        // Waits until the fragment tagged CARPOOLSCHEDULE is attached, so the activity is fully
        // shown before the alarm goes off.
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);

        // While NavigationActivity is in the foreground, the reminder shows as the in-app banner
        // and no notification 411 is posted.
        fire(alarm("workingHoursReminder"));

        View banner = activity.findViewById(R.id.navigation_notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.update_working_hours_title),
                ((TextView) banner.findViewById(R.id.nv_title)).getText().toString());
        assertNull(shadowOf(notifications).getNotification(411));
        // The next reminder is a day after this one.
        assertTrue(Math.abs(alarm("workingHoursReminder").getTriggerAtMs() - System.currentTimeMillis()
                - AlarmManager.INTERVAL_DAY) < 60_000);

        // The banner's first action opens WorkingHoursActivity and hides the banner.
        banner.findViewById(R.id.nv_action_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkingHoursActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.GONE, banner.getVisibility());

        // The app goes to the background, as the process lifecycle reports it.
        controller.pause().stop();
        ((FaxiApp) app).onEnterBackground();
        // The finally puts the app back in the foreground even when firing throws.
        try {
            fire(alarm("workingHoursReminder"));
        } finally {
            ((FaxiApp) app).onEnterForeground();
        }
        // In the background the same reminder becomes notification 411, titled like the banner,
        // and tapping it opens the app with "appop=whreminder".
        Notification n = shadowOf(notifications).getNotification(411);
        assertEquals(app.getString(R.string.update_working_hours_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("appop=whreminder", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        controller.destroy();
    }

    @Test
    public void theLogUploadAlarmSendsTheZippedDatabaseToTheServer() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        int before = server.appLogs().size();

        Scheduler.scheduleLogUpload(app);
        ShadowAlarmManager.ScheduledAlarm armed = alarm("uploadLogsToServer");
        Calendar when = at(armed.getTriggerAtMs());
        assertEquals(0, when.get(Calendar.MINUTE));
        // Log uploads are armed for the next 00:00 or 12:00, no more than half a day ahead.
        assertTrue(when.get(Calendar.HOUR_OF_DAY) == 12 || when.get(Calendar.HOUR_OF_DAY) == 0);
        assertTrue(armed.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(armed.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);

        fire(armed);
        Backend.await(() -> server.appLogs().size() > before);

        assertTrue(server.appLogs().containsKey(BackendServer.ALICE_EMAIL + "#" + (before + 1)));
        // The zipped upload must contain the app's database file faxi.db.
        assertTrue(server.appLogEntries(BackendServer.ALICE_EMAIL + "#" + (before + 1)).contains("faxi.db"));
        long next = alarm("uploadLogsToServer").getTriggerAtMs() - System.currentTimeMillis();
        // After firing, the next upload is armed about half a day later.
        assertTrue(Math.abs(next - AlarmManager.INTERVAL_HALF_DAY) < 60_000);
    }

    @Test
    public void bootReArmsTheLogUploadAndTheStopOfTheRunningJourney() {
        // A journey still running, whose estimated arrival lies 30 minutes (1,800,000 ms) ahead,
        // is saved so that boot has a stop alarm to re-arm.
        ActiveJourney running = new ActiveJourney();
        running.setJid(8);
        running.setTraxid(801);
        running.setOid(1);
        running.setTag("t801");
        running.setToWork(true);
        running.setDriver(true);
        running.setPin("0000");
        running.setEnded(false);
        running.setJourneyDestination(false);
        running.setJourneyDestinationDelivered(false);
        running.setJourneyTerminate(false);
        running.setTs(System.currentTimeMillis());
        long eta = System.currentTimeMillis() + 1_800_000L;
        running.setEstimatedArrival(eta);
        UserHelper.saveActiveJourney(running);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels the upload alarm already armed at this point, so finding it after the boot
        // broadcast shows that boot armed it again; the lookup needs that alarm to exist before
        // the cancel.
        manager.cancel(alarm("uploadLogsToServer").operation);
        assertNull(alarm("uploadLogsToServer"));

        // Delivered straight to the receiver, as the system sends it after a restart.
        new ScheduledEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(alarm("uploadLogsToServer"));
        // The stop alarm's action ends with the journey's traxid, 801, and it goes off exactly at
        // the saved estimated arrival.
        assertEquals(eta, alarm("stopActiveJourney+801").getTriggerAtMs());
        // No P&R community is selected, so no P&R reminder.
        assertNull(alarm("pnrLN"));
    }
}
