/*
 * Turns Play services activity results delivered to this receiver into app-internal broadcasts
 * with the action activity_recognition, limited to the app's own package, and GPSPoCSModule
 * listens for them. Transition results produce one broadcast per event, carrying the activity
 * type, the transition type and a wall-clock time. Recognition results produce a single broadcast
 * for one chosen activity, carrying its confidence and the current time. One intent may hold
 * either kind of result, and the two are checked independently.
 */
package com.dralevia.faxi.pocs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dralevia.faxi.log.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityRecognitionReceiver extends BroadcastReceiver {

    private static final String TAG = "ActivityRecognitionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive()");

        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    // Converts the event's boot-relative time to wall-clock nanoseconds: the
                    // current time in ns minus the time since boot gives the boot instant, and
                    // adding the event's elapsed time gives the event's instant. For example, now
                    // at 1,000 ms (1e9 ns), elapsed now 5e8 ns and the event at 4e8 ns give 9e8
                    // ns, which is 900 ms, or 100 ms ago.
                    long ts = System.currentTimeMillis() * 1000000 - SystemClock.elapsedRealtimeNanos() + event.getElapsedRealTimeNanos();
                    long millis = TimeUnit.NANOSECONDS.toMillis(ts);

                    Intent i = new Intent();
                    i.setAction("activity_recognition");
                    i.setPackage(context.getPackageName());
                    i.putExtra("activity_type", event.getActivityType());
                    // No confidence extra is sent here, so the module's listener reads -1 and
                    // never updates its stored activity from transitions.
                    i.putExtra("transition_type", event.getTransitionType());
                    i.putExtra("ts", millis);
                    context.sendBroadcast(i);
                }
            } else {
                Logger.error(TAG, "ActivityTransitionResult is NULL");
            }
        }

        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                List<DetectedActivity> probableActivities = result.getProbableActivities();

                DetectedActivity detectedActivity = null;
                // Starts from the first entry and switches to any later entry with a higher
                // confidence; while the current pick is UNKNOWN, the next entry replaces it
                // whatever its confidence. For example, [UNKNOWN 60, STILL 30] ends on STILL 30.
                // An empty list leaves the pick null.
                for (DetectedActivity da : probableActivities) {
                    if (detectedActivity == null) {
                        detectedActivity = da;
                    }
                    if (da.getConfidence() > detectedActivity.getConfidence() ||
                            detectedActivity.getType() == DetectedActivity.UNKNOWN) {
                        detectedActivity = da;
                    }
                }

                if (detectedActivity != null) {
                    // The broadcast carries the time of receipt, not a time taken from the result.
                    long ts = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("activity_recognition");
                    i.setPackage(context.getPackageName());
                    i.putExtra("activity_type", detectedActivity.getType());
                    i.putExtra("confidence", detectedActivity.getConfidence());
                    i.putExtra("ts", ts);

                    context.sendBroadcast(i);
                } else {
                    Logger.error(TAG, "No DetectedActivity to notify!");
                }
            } else {
                Logger.error(TAG, "ActivityRecognitionResult is NULL");
            }
        }
    }
}
