/*
 * Posts simple text notifications under the app name, which serves as both the channel id and the
 * notification tag. A counter supplies the ids, so each post adds a new notification instead of
 * replacing the previous one.
 */
package com.zebra.channelaps.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    /**
     * Read when the class loads, so the application context must already exist by then. On API 26
     * and above, a channel with this id must be registered before showNotification runs.
     */
    public static final String NOTIFY_CHANNEL = ChannelApplication.getAppContext().getString(R.string.app_name);
    /**
     * Starts at 1, and incrementAndGet adds before returning, so the first id handed out is 2.
     * Being atomic, concurrent callers never share an id.
     */
    private static final AtomicInteger sCounter = new AtomicInteger(1);

    private NotificationUtils() {
        // Prevent instantiation
    }

    /**
     * Removes every notification this app has posted, not only those posted by showNotification.
     */
    public static void cancelAll(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    public static int getID() {
        return sCounter.incrementAndGet();
    }


    public static void showNotification(String message) {
        @NonNull Notification.Builder builder =
                new Notification.Builder(ChannelApplication.getAppContext(), NOTIFY_CHANNEL).setContentTitle(ChannelApplication.getAppContext().getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true);

        @SuppressLint("InlinedApi") @NonNull Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) ChannelApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_CHANNEL, getID(), notification);
    }
}
