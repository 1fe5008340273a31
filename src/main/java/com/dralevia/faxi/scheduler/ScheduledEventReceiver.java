package com.dralevia.faxi.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.geofence.GeofenceController;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.utils.NotificationSystem;
import com.dralevia.faxi.utils.Utils;

import java.util.Calendar;

/**
 * Broadcast Receiver for scheduled tasks
 */
@SuppressWarnings("unused")
public class ScheduledEventReceiver extends BroadcastReceiver
{
    private static final String TAG = "ScheduledEventReceiver";
    public static final String WORKING_HOURS_ACTION = "WORKING_HOURS_ACTION";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.info(TAG, "BROADCAST RECEIVED!");
        Logger.info(TAG, "BROADCAST ACTION: " + intent.getAction());

        String action = intent.getAction();

        Calendar nextAlarmCalendar = Calendar.getInstance();
        boolean repeating = false;

        // The extra is checked first, so an intent without "repeating" (such as a boot broadcast)
        // is treated as one-shot and is not rescheduled.
        if (intent.hasExtra("repeating"))
            repeating = intent.getBooleanExtra("repeating", true);

        if (repeating)
        {
            long longInterval = intent.getLongExtra("interval", AlarmManager.INTERVAL_DAY);
            // The interval is rounded down to whole hours. For example, INTERVAL_DAY gives 24,
            // INTERVAL_HALF_DAY gives 12 and 14 days gives 336. An interval under one hour becomes
            // 0.
            int interval = (int)(longInterval / AlarmManager.INTERVAL_HOUR);

            Logger.debug(TAG, "Reschedule in " + interval + " hours, interval: " + longInterval);

            // The next occurrence is counted from when this broadcast arrives, not from its
            // planned time. handleWorkingHoursReminder also reuses this value as the next trigger
            // time.
            nextAlarmCalendar.add(Calendar.HOUR, interval);

            int requestCode = intent.getIntExtra("requestCode", 0);
            Logger.debug(TAG, "RequestCode: " + requestCode);

            // The action, component and requestCode must equal the original ones so that
            // getBroadcast returns the same PendingIntent. The extras are copied so the next
            // delivery repeats this cycle.
            Intent reminderIntent = new Intent(context, ScheduledEventReceiver.class);
            reminderIntent.setAction(action);
            reminderIntent.putExtra("repeating", true);
            reminderIntent.putExtra("interval", longInterval);
            reminderIntent.putExtra("requestCode", requestCode);

            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, requestCode, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (action != null)
            {
                // Alarms whose action contains "Commute" or "gpsLN" stop repeating here instead of
                // being rescheduled.
                if (action.contains("Commute") || action.contains("gpsLN"))
                {
                    Logger.debug(TAG, action + " is old alarm, canceling it...");
                    Scheduler.cancelAlarm(context, pendingIntent);
                }
                else
                {
                    if (Scheduler.scheduleAlarm(context, nextAlarmCalendar, pendingIntent))
                        Logger.debug(TAG, "Alarm " + action + " rescheduled!");
                    else
                        Logger.debug(TAG, "Error rescheduling alarm: " + action);
                }
            }
            else
            {
                Logger.error(TAG, "Error rescheduling alarm, intent action is NULL");
            }
        }

        // Rescheduling happens above, before dispatch, so a failing handler does not stop the next
        // occurrence. Matching uses contains(), because some actions carry a suffix such as
        // "stopActiveJourney+42".
        if (action != null)
        {
            if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.QUICKBOOT_POWERON"))
            {
                // The system clears alarms on reboot, so anything still needed is set up again
                // here.
                handleDeviceBoot(context);
            }

            else if (action.contains("pnrLN"))
            {
                handlePNRreminder(context);
            }

            else if (action.contains("uploadLogsToServer"))
            {
                Utils.uploadLogsToServer(context, null);
            }

            else if (action.contains("stopActiveJourney"))
            {
                handleStopActiveJourney(context, action);
            }

            else if (action.contains("workingHoursReminder"))
            {
                handleWorkingHoursReminder(context, nextAlarmCalendar);
            }
        }
    }

    /**
     * When device boots actions need to be taken to reschedule/activate any alarms or geofences set before reboot
     * @param context Application context
     */
    private void handleDeviceBoot(Context context)
    {
        //Geofences are removed when device boots, so we need to re-add them.
        GeofenceController.getInstance().addGeofences(UserHelper.getUntriggeredGeofeces(), context);

        //Schedule PnR reminder if needed
        Scheduler.handlePNRReminder(context, false);

        //Schedule log upload to happen twice a day
        Scheduler.scheduleLogUpload(context);

        //If device rebooted after an active Journey was started, this should stop it after its currently estimated arrival
        ActiveJourney activeJourney = UserHelper.getRunningJourney();

        if (activeJourney != null)
            Scheduler.scheduleStopActiveJourney(context, activeJourney);
    }

    /**
     * Post a Local Notification with the daily Park n Ride reminder
     * @param context Application context
     */
    private void handlePNRreminder(Context context)
    {
        NotificationSystem.showNotification(context, NavigationActivity.class, R.drawable.ic_notification_small,
                R.drawable.ic_notification_large, "", context.getString(R.string.parkNRide_daily_reminder),
                "appop=pnrreminder", -1, 410);
    }

    /**
     * The scheduler will eventually schedule a stopping of the actively started journey
     * @param context Application context
     * @param action The Scheduler attaches the traxid of active journey to the intent action so it knows which active journey it should finish: "stopActiveJourney+" + traxid.
     *               This method extracts the traxid==activeJourneyId from the action and uses that to finish the corresponding active journey
     */
    private void handleStopActiveJourney(Context context, String action)
    {
        // The action is expected as "stopActiveJourney+<traxid>". For example,
        // "stopActiveJourney+1234" gives 1234. Without a "+", indexOf returns -1 and the whole
        // action is parsed, which throws NumberFormatException.
        int activeJourneyId = Integer.parseInt(action.substring(action.indexOf("+") + 1));

        // The id only confirms the journey still exists. stopJourney receives a reason string, not
        // the id.
        if (UserHelper.getActiveJourneyFromTraxID(activeJourneyId) != null)
            CommuteUtils.stopJourney(context, "SCHEDULER-TIMEOUT-STOP");
        else
        {
            Logger.error(TAG, "Can't stop active journey from Scheduler. Activejourney is null or ended.");
        }
    }

    /**
     * Post a local notification to remind user to update his working hours. If app is in foreground, send a local broadcast instead
     * @param context Application context
     */
    private void handleWorkingHoursReminder(Context context, Calendar nextAlarmCalendar)
    {
        //Save the timestamp for which this alarm was scheduled
        SharedPreferences mSettings = context.getSharedPreferences("Reminder_Prefs", Context.MODE_PRIVATE);
        // This is written before the login check, so it is stored even when no user is logged in.
        mSettings.edit().putLong("schedule_ts", nextAlarmCalendar.getTimeInMillis()).apply();

        if (UserHelper.getUser() != null)
        {
            //App is in foreground so broadcast the reminder
            if (FaxiApp.isIsAppInForeground())
            {
                // The intent carries only the action and no component, so it reaches whichever
                // receivers are registered for WORKING_HOURS_ACTION.
                Intent mIntent = new Intent();
                mIntent.setAction(WORKING_HOURS_ACTION);
                context.sendBroadcast(mIntent);
            }
            //If app is in background the reminder is handled like a notification
            else
            {
                NotificationSystem.showNotification(context, NavigationActivity.class, R.drawable.ic_notification_small,
                        R.drawable.ic_notification_large, context.getString(R.string.update_working_hours_title),
                        context.getString(R.string.update_working_hours_text), "appop=whreminder", -1, 411);
            }
        }
        else
        {
            Logger.error(TAG, "Cannot handle working hours update reminder, user is logged out!");
        }
    }
}
