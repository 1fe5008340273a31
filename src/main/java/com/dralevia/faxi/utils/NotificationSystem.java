/*
 * Posts local notifications on one high-importance channel, whose ID comes from
 * getNotificationChannel; each posting method calls it while building. The three posting methods
 * differ in how they tell the tapped Activity what to do. sendNotificationWithParams copies a
 * string map into Intent extras and registers a dismiss broadcast. sendButtonsNotification and
 * showNotification put a URL into the Intent data, and sendButtonsNotification also adds action
 * buttons. All share the vibration pattern, the sound rule and PRIORITY_MAX, and post under the
 * caller's notificationId, so reusing an ID replaces the earlier notification.
 */
package com.dralevia.faxi.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;

import java.util.Map;

public class NotificationSystem {
    /**
     * Timings in milliseconds: wait 0, vibrate 200, pause 200, vibrate 200. Used both by the
     * builders and by the channel.
     */
    private static final long[] vibrationPattern = new long[]{0, 200, 200, 200};

    /**
     * Trigger a local notification
     */
    public static void sendNotificationWithParams(Context context, final Class cls, final int mSmallIcon, final int mLargeIcon, final String messageTitle, final String messageBody, Map<String, String> params, final int sound, final int notificationId) {
        Logger.debug("Showing local notification with title: " + messageTitle + "and message: " + messageBody);

        // Getting notification Icons
        Bitmap loadIcon = BitmapFactory.decodeResource(context.getResources(), mLargeIcon);

        // Each params entry becomes a string extra delivered to cls on tap; params must not be
        // null, since its entries are iterated.
        Intent intent = new Intent(context, cls);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            intent.putExtra(key, value);
            Logger.debug("Local notification key: " + key + ", value: " + value);
        }

        // Only the QR-code notification gets the TICKET_INTENT action, which also makes its Intent
        // distinct when PendingIntents are matched.
        if (notificationId == StaticConstants.ID_NOTIFICATION_QRCODE) {
            intent.setAction("TICKET_INTENT");
        }

        // Launching a Pending Intent
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent uses notificationId as its request code, so each ID has its own, and
        // FLAG_UPDATE_CURRENT overwrites its extras when an ID is reused. The body goes through
        // PreparingText.ReplaceNewLineSymbol for both the collapsed and expanded text.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NotificationSystem.getNotificationChannel(context))
                        .setLargeIcon(loadIcon)
                        .setColor(context.getResources().getColor(R.color.P2))
                        .setSmallIcon(mSmallIcon)
                        .setContentTitle(messageTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(PreparingText.ReplaceNewLineSymbol(messageBody)))
                        .setContentText(PreparingText.ReplaceNewLineSymbol(messageBody))
                        .setDeleteIntent(createOnDismissedIntent(context, notificationId))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(vibrationPattern);

        // Setting the sound of the notification
        if (sound == -1) {
            // -1 selects the system default notification sound; any other value is read as a
            // resource ID in this package. From Android O on, the channel's settings govern sound
            // instead of the builder's.
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
        }

        // Set a PendingIntent into the builder
        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If getSystemService returns null, nothing is posted.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Creates an intent to be called when a notification is dismissed
     */
    private static PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        // The dismiss broadcast carries the notification ID in its extra and uses it as the
        // request code, so each ID gets its own broadcast PendingIntent.
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("com.dralevia.faxi.notificationID", notificationId);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent, 0);
        return pendingIntent;
    }

    /**
     * Takes a ready Bitmap as the large icon and appends any action buttons in array order. The
     * request code is always 0, so notifications whose Intents share class and URL share one
     * PendingIntent. The body is shown raw when collapsed but passed through ReplaceNewLineSymbol
     * when expanded.
     */
    public static void sendButtonsNotification(Context context, final Class cls, final int mSmallIcon, final Bitmap mBigPicture, final String messageTitle, final String messageBody, final String url, final int sound, final int notificationId, NotificationCompat.Action... actions) {

        Intent intent = new Intent(context, cls);
        if (url != null)
            intent.setData(Uri.parse(url));
        // Launching a Pending Intent
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NotificationSystem.getNotificationChannel(context))
                        .setLargeIcon(mBigPicture)
                        .setColor(context.getResources().getColor(R.color.P2))
                        .setSmallIcon(mSmallIcon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(PreparingText.ReplaceNewLineSymbol(messageBody)))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(vibrationPattern);

        // A null or empty title leaves the title unset.
        if (messageTitle != null && !messageTitle.equals("")) {
            mBuilder.setContentTitle(messageTitle);
        }

        // Setting the sound of the notification
        if (sound == -1) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
        }

        // A null actions array is tolerated and adds no buttons.
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                mBuilder.addAction(action);
            }
        }

        mBuilder.setContentIntent(pIntent);

        // Build the notification
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Trigger a local notification
     */
    public static void showNotification(Context context, final Class cls, final int mSmallIcon, final int mLargeIcon, final String title, final String messageBody, final String url, final int sound, final int notificationId) {
        Logger.debug("Showing notification with title: " + title + ", message: " + messageBody + "and link: " + url);

        // getting notification icons
        Bitmap loadIcon = BitmapFactory.decodeResource(context.getResources(), mLargeIcon);

        // The URL becomes the Intent data the launched Activity reads; with no URL the Activity
        // starts without data.
        final Intent intent = new Intent(context, cls);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // Setting notification appearance
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationSystem.getNotificationChannel(context))
                .setLargeIcon(loadIcon)
                .setColor(context.getResources().getColor(R.color.P2))
                .setSmallIcon(mSmallIcon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(PreparingText.ReplaceNewLineSymbol(messageBody)))
                .setContentText(PreparingText.ReplaceNewLineSymbol(messageBody))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(vibrationPattern);

        if (title != null && !title.equals("")) {
            mBuilder.setContentTitle(title);
        }

        // Setting the sound of the notification
        if (sound == -1) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
        }

        PendingIntent pIntent = null;

        // Set a PendingIntent into the builder
        if (url!=null && url.equals("appop=emailVerified") && UserHelper.getUser()!= null) {
            pIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Request code 0 again: PendingIntents match on class and data, not extras, so two
            // notifications with the same URL share one.
            pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(pIntent);
        // Build the notification
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Creates a notification channel for Android O* devices
     */
    public static String getNotificationChannel(Context context) {

        // The same ID is returned on every API level; below Android O the compat builder ignores
        // it.
        String chanelID = "faxi_channel2";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Faxi channel";
            String channelDescription = "Faxi App notification channel";

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Re-creating an existing channel does not reset settings the user has changed, so
            // importance, lights and vibration here take effect mainly when the channel is first
            // created.
            NotificationChannel mChannel =
                    new NotificationChannel(chanelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(vibrationPattern);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

        }
        return chanelID;
    }
}
