/*
 * Checks where handleWorkingHoursReminder puts the working-hours reminder for each frequency
 * stored under "remind", and the repeat interval it passes in the alarm intent's "interval" extra.
 * arm() stores a frequency with commit and re-arms with true, reminder() finds the single alarm
 * with that action, and interval() reads its extra. The second test arms with false from a stored
 * schedule_ts.
 */
package com.dralevia.faxi.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WorkingHoursReminderTest {

    private static final long DAY = AlarmManager.INTERVAL_DAY;

    /** Each frequency puts the next reminder at 09:00 on its own day, ahead of now, with its repeat interval. */
    @Test
    public void eachFrequencyPicksItsDayAndInterval() {
        Context context = RuntimeEnvironment.getApplication();
        // Taken once before any arming, so every trigger below must come after this moment.
        long now = System.currentTimeMillis();

        Calendar daily = arm(context, Scheduler.TYPE_DAY);
        assertEquals(9, daily.get(Calendar.HOUR_OF_DAY));
        assertTrue(daily.getTimeInMillis() > now && daily.getTimeInMillis() <= now + DAY);
        assertEquals(DAY, interval(context));

        // Fortnightly reminders start on the locale's first day of the week, at most 14 days
        // ahead, and repeat every 14 days.
        Calendar fortnightly = arm(context, Scheduler.TYPE_TWO_WEEKS);
        assertEquals(fortnightly.getFirstDayOfWeek(), fortnightly.get(Calendar.DAY_OF_WEEK));
        assertTrue(fortnightly.getTimeInMillis() > now && fortnightly.getTimeInMillis() <= now + 14 * DAY);
        assertEquals(14 * DAY, interval(context));

        Calendar monthly = arm(context, Scheduler.TYPE_MONTH);
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH));
        assertTrue(monthly.getTimeInMillis() > now && monthly.getTimeInMillis() <= now + 31 * DAY);
        assertEquals(monthly.getActualMaximum(Calendar.DAY_OF_MONTH) * DAY, interval(context));

        Calendar yearly = arm(context, Scheduler.TYPE_YEAR);
        // Yearly reminders fall on the 7th day of the year, and the interval is that year's
        // length: 365 or 366 days.
        assertEquals(7, yearly.get(Calendar.DAY_OF_YEAR));
        assertTrue(yearly.getTimeInMillis() > now && yearly.getTimeInMillis() <= now + 366 * DAY);
        assertEquals(yearly.getActualMaximum(Calendar.DAY_OF_YEAR) * DAY, interval(context));
        assertEquals(yearly.getTimeInMillis(), context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE)
                .getLong("schedule_ts", 0));

        // commit writes synchronously, so the value is in place before Scheduler reads it.
        context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE).edit().putInt("remind", Scheduler.TYPE_DISABLE).commit();
        Scheduler.handleWorkingHoursReminder(context, true);
        assertNull(reminder(context));
    }

    /** A fortnightly reminder rescheduled after it fired keeps its phase: two weeks after the last one. */
    @Test
    public void fortnightlyReminderKeepsItsPhase() {
        Context context = RuntimeEnvironment.getApplication();
        // One minute in the past stands for a reminder that has just gone off.
        long last = System.currentTimeMillis() - 60_000;
        context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("remind", Scheduler.TYPE_TWO_WEEKS).putLong("schedule_ts", last).commit();

        // With false the next time is counted from the stored schedule_ts, not from now, as the
        // assertion below requires.
        Scheduler.handleWorkingHoursReminder(context, false);

        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(last);
        // Calendar.add keeps the local time of day across a daylight-saving change, where adding
        // 14 × DAY would shift it by an hour.
        expected.add(Calendar.WEEK_OF_YEAR, 2);
        assertEquals(expected.getTimeInMillis(), reminder(context).getTriggerAtMs());
    }

    private static Calendar arm(Context context, int type) {
        context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE).edit().putInt("remind", type).commit();
        Scheduler.handleWorkingHoursReminder(context, true);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder(context).getTriggerAtMs());
        return at;
    }

    /**
     * Returns 0 when the intent has no interval extra.
     */
    private static long interval(Context context) {
        Intent fired = shadowOf(reminder(context).operation).getSavedIntent();
        return fired.getLongExtra("interval", 0);
    }

    /**
     * Fails if more than one reminder alarm is scheduled, and returns null when there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("workingHoursReminder".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertNull("one reminder at a time", found);
                found = alarm;
            }
        }
        return found;
    }
}
