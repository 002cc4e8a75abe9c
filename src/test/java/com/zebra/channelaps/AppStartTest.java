/*
 * Tests the application start and MainActivity through AppTestBase, which supplies activity, dart,
 * newProcess, launch and the channel helpers call, listen and startListening. The first test
 * checks what a start sets up and how the flutter.crashAnalytics preference drives Crashlytics
 * collection, both at the next start and while the app runs. The second checks the method and
 * event channels that the activity registers, and that the launch intent picks the Dart
 * entrypoint.
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zebra.channelaps.managers.ZebraUsbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** A1 (the application's start), A2 (MainActivity as the Flutter host). */
public class AppStartTest extends AppTestBase {
    private static final String CRASH_PREF = "flutter.crashAnalytics";

    @Test
    public void startKeepsContextMakesNotificationChannelAndAppliesCrashPreference() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application keeps itself as the static app context.
        assertSame(app, ChannelApplication.getAppContext());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(app.getString(R.string.app_name)).getImportance());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Before any preference is written, collection is on.
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());

        // The next start, with the preference off, turns collection off and cancels what was shown.
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(CRASH_PREF, false).commit();
        // Collection is turned on and a notification is shown first, so only the restart below can
        // turn collection off and clear the notification.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        notifications.notify(1, new Notification.Builder(app, app.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification).build());
        activity.pause().stop().destroy();
        // newProcess followed by onCreate and launch repeats a cold start, so the stored false is
        // read again at startup.
        newProcess();
        app.onCreate();
        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(crashlytics.isCrashlyticsCollectionEnabled());
        assertEquals(0, shadowOf(notifications).size());

        // A change while the app runs applies at once.
        prefs.edit().putBoolean(CRASH_PREF, true).commit();
        // There is no restart here: the commit alone turns collection back on.
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
    }

    @Test
    public void mainActivityRegistersChannelsCachesEngineAndChoosesEntrypoint() {
        // dart is the engine cached as "cached_flutter_engine"; the activity started Dart on it.
        assertEquals("main", dart.getEntrypointFunctionName());
        assertTrue(call("isBtEnabled", null).value instanceof Boolean);
        // startDiscovery with type none sends no events on the callbacks channel.
        assertEquals(List.of(), listen("zebra_aps/callbacks", Map.of("call", "startDiscovery", "type", "none")));
        // Listening on usb_discovery yields one empty map.
        assertEquals(List.of(Map.of()), startListening("zebra_aps/usb_discovery", null, new AtomicBoolean()));
        assertNotNull(ZebraUsbManager.getInstance().methodChannel);

        activity.pause().stop().destroy();
        activity = launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        // An NDEF discovered intent starts Dart at the nfc entrypoint instead of main.
        assertEquals("nfc", dart.getEntrypointFunctionName());
    }
}
