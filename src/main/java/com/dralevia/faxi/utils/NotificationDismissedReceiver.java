package com.dralevia.faxi.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralevia.faxi.log.Logger;

/**
 * Delete intent of the local notifications: logs the dismissal and makes sure the notification
 * with the id in "com.dralevia.faxi.notificationID" is gone.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationDismissedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("com.dralevia.faxi.notificationID", -1);
        Logger.debug(TAG, "Notification dismissed: " + notificationId);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && notificationId != -1) {
            manager.cancel(notificationId);
        }
    }
}
