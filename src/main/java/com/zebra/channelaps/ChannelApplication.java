/*
 * Sets up process-wide state when the app starts. It keeps the application context in a static
 * field for code that has no context of its own, opens the database, registers the notification
 * channel, clears old notifications, and applies the stored crash-reporting choice to Crashlytics.
 */
package com.zebra.channelaps;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zebra.channelaps.utils.DatabaseHelper;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.NotificationUtils;
import com.zebra.channelaps.utils.PreferenceUtils;

public class ChannelApplication extends Application {
    private final String TAG = ChannelApplication.class.getSimpleName();
    /**
     * Null until onCreate runs, so getAppContext returns null before then.
     */
    private static Context sAppContext;

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(NotificationUtils.NOTIFY_CHANNEL,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static Context getAppContext(){return sAppContext;}

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        sAppContext = getApplicationContext();
        DatabaseHelper.getDatabaseInstance();
        createNotificationChannel();
        NotificationUtils.cancelAll(sAppContext);
        PreferenceUtils prefs = PreferenceUtils.getInstance(sAppContext);
        // When the user has opted out, reports queued before this launch are discarded. Collection
        // is then set to match the same stored flag.
        if (!prefs.getPrefCrashlytics()) {
            FirebaseCrashlytics.getInstance().deleteUnsentReports();
            Log.d(TAG,"Delete unsent reports");
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
                prefs.getPrefCrashlytics());
    }
}
