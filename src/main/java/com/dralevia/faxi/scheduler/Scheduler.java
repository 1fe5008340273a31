package com.dralevia.faxi.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class for centralizing scheduled monitoring events
 */
public class Scheduler
{
    private final static String TAG = "Scheduler";

    /**
     * These values are stored in the "remind" preference of "Reminder_Prefs". TYPE_DISABLE cancels
     * the reminder.
     */
    public final static int TYPE_DISABLE = 0;
    public final static int TYPE_DAY = 1;
    public final static int TYPE_WEEK = 2;
    public final static int TYPE_TWO_WEEKS = 3;
    public final static int TYPE_MONTH = 4;
    public final static int TYPE_YEAR = 5;

    /**
     * Use this to schedule any action
     * @param context Application context
     * @param calendar Date and time when action should be executed
     * @param pendingIntent Intent that needs to be executed, NOTE: this intent needs to be constructed in a certain way so it can be picked up by the receivers and handle various actions
     * @return True is scheduled action, False otherwise
     */
    public static boolean scheduleAlarm(Context context, Calendar calendar, PendingIntent pendingIntent)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long selectedTime = calendar.getTimeInMillis();

        // The result is false only when AlarmManager is unavailable or throws
        // NullPointerException.
        boolean result = true;

        // Both branches set a one-shot exact alarm. Repetition comes only from
        // ScheduledEventReceiver rebuilding and rescheduling the intent on each delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //will be invoked even if device is in Doze mode
            if (alarmManager != null)
            {
                try
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, selectedTime, pendingIntent);
                }
                catch (NullPointerException e)
                {
                    Logger.error(TAG, "NullPointerException: " + e.toString());
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            if (alarmManager != null)
            {
                try
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, selectedTime, pendingIntent);
                }
                catch (NullPointerException e)
                {
                    Logger.error(TAG, "NullPointerException: " + e.toString());
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Use this to cancel an already scheduled action
     * @param context Application context
     * @param pendingIntent Intent that was used when scheduling the action
     */
    public static void cancelAlarm(Context context, PendingIntent pendingIntent)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling the PendingIntent itself means a later getBroadcast for the same intent
        // creates a new one instead of reusing the cancelled token.
        pendingIntent.cancel();

        try
        {
            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);
            else
                Logger.error(TAG, "AlarmManager is NULL! Can't cancel the alarm");
        }
        catch (NullPointerException e)
        {
            Logger.error(TAG, "NullPointerException: " + e.toString());
        }
    }

    /**
     * This is used to schedule a daily reminder to posted a Local Notification to the user about Park n Ride
     * @param context Application context
     * @param cancel Set TRUE if the daily reminder needs to be canceled
     */
    public static void handlePNRReminder(Context context, boolean cancel)
    {
        // The receiver copies this requestCode into the rescheduled intent. Scheduling and
        // cancelling must use the same value to address the same alarm.
        int requestCode = 333; //Used as Request Code for PNR Local Notification, in ScheduledEventReceiver the action is seen as "pnrLN"

        Intent intent = new Intent(context, ScheduledEventReceiver.class);
        intent.setAction("pnrLN");
        intent.putExtra("repeating", true);
        // The receiver converts this interval to whole hours, so each reminder is set 24 hours
        // after the previous delivery.
        intent.putExtra("interval", AlarmManager.INTERVAL_DAY);
        intent.putExtra("requestCode", requestCode);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (cancel)
        {
            //After every scheduled alarm, an intent with the alarm type and requestCode is sent back to ScheduledEventReceiver who re-schedule the alarm
            //If the alarm needs to be canceled this needs to happen before re-schedule cycle, so just cancel the pending intent that was meant to be executed
            Scheduler.cancelAlarm(context, pendingIntent);

            Logger.debug(TAG, "PNR LN CANCELED");
        }
        else
        {
            //Schedule alarms for every day at 07:00 AM, only if PNR group is selected and reminder is enabled
            if (Utils.isCurrentGroupParkAndRide())
            {
                SharedPreferences mSettings = context.getSharedPreferences("ParkNRide_prefs", Context.MODE_PRIVATE);

                if (mSettings.getBoolean("PnR_reminder", false))
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Only hour and minute are set, so seconds and milliseconds carry over from
                    // now.
                    calendar.set(Calendar.HOUR_OF_DAY, 7);
                    calendar.set(Calendar.MINUTE, 0);

                    // If 07:00 has already passed today, the first alarm is tomorrow. For example,
                    // at 09:15 it becomes tomorrow at 07:00.
                    if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
                        calendar.add(Calendar.DAY_OF_YEAR, 1);

                    scheduleAlarm(context, calendar, pendingIntent);

                    Logger.debug(TAG, "PNR LN SCHEDULED!");
                }
                else
                {
                    Scheduler.cancelAlarm(context, pendingIntent);
                    Logger.debug(TAG, "PNR LN CANCELED FROM PREFS");
                }
            }
            else
            {
                Scheduler.cancelAlarm(context, pendingIntent);
                Logger.debug(TAG, "PNR LN CANCELED, NOT PNR GROUP");
            }
        }
    }

    /**
     *
     *  This is used to schedule saved advanced logs to be uploaded to the server twice a day, around 12h / 24h
     *
     * @param context Application context
     */
    public static void scheduleLogUpload(Context context)
    {
        Intent intent = new Intent(context.getApplicationContext(), ScheduledEventReceiver.class);
        intent.setAction("uploadLogsToServer");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // From 12:00 onward, hour 0 gives today's midnight, which is already past, so the check
        // below moves it forward. For example, at 15:30 it becomes tomorrow at 00:00.
        if (currentHour < 12)
            calendar.set(Calendar.HOUR_OF_DAY, 12);
        else
            calendar.set(Calendar.HOUR_OF_DAY, 0);

        calendar.set(Calendar.MINUTE, 0);

        if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        int requestCode = 564; //Used as Request Code for Saved Logs upload, in ScheduledEventReceiver the action is seen as "uploadLogsToServer"

        intent.putExtra("repeating", true);
        // The receiver then reschedules 12 hours after each delivery.
        intent.putExtra("interval", AlarmManager.INTERVAL_HALF_DAY);
        intent.putExtra("requestCode", requestCode);

        // The requestCode is the same on every call and FLAG_UPDATE_CURRENT is used, so calling
        // this again replaces the pending upload alarm instead of adding one.
        scheduleAlarm(context, calendar, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Logger.debug(TAG, "Log upload scheduled!");
    }

    /**
     * Used for scheduling the Working Hours Reminder to the user,
     * depending on the preferences (daily, weekly, every two weeks, monthly, yearly or all together - disabled)
     * @param context Application context
     * @param fromScratch True if next scheduling should be done from the current datetime (start up or preference changed)
     *                    False if reminder needs to be scheduled from the previous trigger date (scheduling next alarm after receiving previous one)
     */
    public static void handleWorkingHoursReminder(Context context, boolean fromScratch)
    {
        SharedPreferences mSettings = context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE);
        // When no preference is saved, the reminder counts as disabled.
        int mTypeValue = mSettings.getInt("remind", TYPE_DISABLE);

        if (mTypeValue == TYPE_DISABLE)
            cancelWorkingHoursReminder(context, fromScratch);
        else
            scheduleWorkingHoursReminder(context, mTypeValue, fromScratch);
    }

    /**
     *
     * Method that sets the exact calendar date for the working hours reminder based on user's preferences.
     *
     * @param context Application context
     * @param type    The type of the selected reminder (is separate constant, like Scheduler.TYPE_WEEK)
     * @param fromScratch True if next scheduling should be done from the current datetime (start up or preference changed)
     *                    False if reminder needs to be scheduled from the previous trigger date (scheduling next alarm after receiving previous one)
     */
    private static void scheduleWorkingHoursReminder(Context context, int type, boolean fromScratch)
    {
        SharedPreferences mSettings = context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE);

        int requestCode = 565; //Used as Request Code for Working Hours Reminder, in ScheduledEventReceiver the action is seen as "workingHoursReminder"
        Intent intent = new Intent(context.getApplicationContext(), ScheduledEventReceiver.class);
        intent.setAction("workingHoursReminder");
        intent.putExtra("repeating", true);
        intent.putExtra("requestCode", requestCode);

        Calendar calendar = Calendar.getInstance();
        // The reminder time is 09:00 today. Each case below picks the day and moves it forward if
        // that moment is already past.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);

        switch (type)
        {
            case TYPE_DAY:
            {
                if (calendar.getTimeInMillis() < System.currentTimeMillis())
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                mSettings.edit().putLong("schedule_ts", calendar.getTimeInMillis()).apply();
                intent.putExtra("interval", AlarmManager.INTERVAL_DAY);

                break;
            }

            case TYPE_WEEK:
            {
                // The first day of the week depends on the locale, for example Sunday or Monday.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                if (calendar.getTimeInMillis() < System.currentTimeMillis())
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);

                mSettings.edit().putLong("schedule_ts", calendar.getTimeInMillis()).apply();

                // Seven days becomes 168 hours in the receiver.
                intent.putExtra("interval", AlarmManager.INTERVAL_DAY * 7);

                break;
            }

            case TYPE_TWO_WEEKS:
            {
                // Here TYPE_TWO_WEEKS alone uses fromScratch, to keep a fixed fortnight phase
                // across reschedules.
                if (fromScratch)
                {
                    //Just activated working hours reminder, so schedule it from the current time
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                    if (calendar.getTimeInMillis() < System.currentTimeMillis())
                        calendar.add(Calendar.WEEK_OF_YEAR, 2);
                }
                else
                {
                    //Schedule from the last schedule timestamp
                    calendar.setTimeInMillis(mSettings.getLong("schedule_ts", System.currentTimeMillis()));

                    // The stored trigger is advanced in two-week steps until it is strictly in the
                    // future. If nothing is stored, "now" is used, which gives two weeks from now.
                    while (calendar.getTimeInMillis() <= System.currentTimeMillis())
                        calendar.add(Calendar.WEEK_OF_YEAR, 2);
                }

                mSettings.edit().putLong("schedule_ts", calendar.getTimeInMillis()).apply();

                intent.putExtra("interval", AlarmManager.INTERVAL_DAY * 7 * 2);

                break;
            }

            case TYPE_MONTH:
            {
                // The reminder falls on the first day of the month at 09:00, or the first of next
                // month if that time has passed.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                if (calendar.getTimeInMillis() < System.currentTimeMillis())
                    calendar.add(Calendar.MONTH, 1);

                mSettings.edit().putLong("schedule_ts", calendar.getTimeInMillis()).apply();

                // The interval is the length of the scheduled month. For example, an alarm on 1
                // March gets 31 days, which the receiver turns into 744 hours and lands on 1
                // April.
                intent.putExtra("interval", AlarmManager.INTERVAL_DAY * calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                break;
            }

            case TYPE_YEAR:
            {
                // The reminder falls on day 7 of the year. The interval is 365 or 366 days, which
                // is 8760 or 8784 hours in the receiver.
                calendar.set(Calendar.DAY_OF_YEAR, 7);

                if (calendar.getTimeInMillis() < System.currentTimeMillis())
                    calendar.add(Calendar.YEAR, 1);

                mSettings.edit().putLong("schedule_ts", calendar.getTimeInMillis()).apply();

                intent.putExtra("interval", AlarmManager.INTERVAL_DAY * calendar.getActualMaximum(Calendar.DAY_OF_YEAR));

                break;
            }

            // An unknown type adds no "interval" extra, so the receiver falls back to its one-day
            // default. The 09:00 time is not moved forward here.
            default:
                break;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String logMsg = "Scheduled working hours reminder: " + Utils.decodeWorkingHoursReminderType(type) + " for date: " + sdf.format(calendar.getTime());

        intent.putExtra("requestCode", requestCode);

        // schedule_ts was already written above, whether or not scheduling succeeds.
        if (scheduleAlarm(context, calendar, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)))
            Logger.debug(TAG, logMsg);
        else
            Logger.error(TAG, "Error scheduling working hours reminder!");
    }

    /**
     * Method that cancels the working hours reminder.
     * @param context Application context
     * @param fromScratch True if next scheduling should be done from the current datetime (start up or preference changed)
     *                    False if reminder needs to be scheduled from the previous trigger date (scheduling next alarm after receiving previous one)
     */
    public static void cancelWorkingHoursReminder(Context context, boolean fromScratch)
    {
        // No extras are set. Intent matching ignores extras, so action, component and requestCode
        // 565 are enough to find the scheduled alarm.
        Intent intent = new Intent(context.getApplicationContext(), ScheduledEventReceiver.class);
        intent.setAction("workingHoursReminder");

        int requestCode = 565;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        cancelAlarm(context, pendingIntent);

        Logger.debug(TAG, "Working hours reminder event canceled!");
    }

    /**
     *
     *  This is used to schedule a stopping of an active Journey at its estimated arrival
     *
     * @param context Application context
     * @param activeJourney Journey to be stopped
     */
    public static void scheduleStopActiveJourney(Context context, ActiveJourney activeJourney)
    {
        Intent intent = new Intent(context.getApplicationContext(), ScheduledEventReceiver.class);
        // The traxid serves as both the action suffix and the requestCode, so each journey has its
        // own alarm. The receiver parses the id from after the "+".
        intent.setAction("stopActiveJourney" + "+" + activeJourney.getTraxid());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(activeJourney.getEstimatedArrival());

        scheduleAlarm(context, calendar, PendingIntent.getBroadcast(context, activeJourney.getTraxid(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Logger.debug(TAG, "Stop active journey: " + activeJourney.getTraxid() + " scheduled for time " + calendar.getTime().toString());
    }

    /**
     *
     *  This is used to cancel the scheduled stopping of an active Journey because it already stopped progress
     *
     * @param context Application context
     * @param activeJourney Journey that was already stopped. The progress for this Journey doesn't need to be sent anymore
     */
    public static void cancelStopActiveJourney(Context context, ActiveJourney activeJourney)
    {
        Intent intent = new Intent(context.getApplicationContext(), ScheduledEventReceiver.class);
        intent.setAction("stopActiveJourney" + "+" + activeJourney.getTraxid());

        // The same action and requestCode as in scheduleStopActiveJourney are needed to match that
        // alarm.
        cancelAlarm(context, PendingIntent.getBroadcast(context, activeJourney.getTraxid(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Logger.debug(TAG, "Stop active journey: " + activeJourney.getTraxid() + " event canceled!");
    }
}
