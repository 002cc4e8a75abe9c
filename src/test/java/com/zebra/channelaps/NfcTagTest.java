/*
 * Covers a printer's NFC tag, read through NfcTags.read or sent as an NDEF intent to the running
 * activity. After a tag, the app asks Dart isAttemptingPrinterConnection and pushes a route when
 * the answer is false. Dart is played by handlers on zebra_aps/method and flutter/navigation,
 * which record the method names and the route arguments in two thread-safe lists. The nfc
 * discovery stream is checked too: the tag read last decides whether the printer is found over
 * Bluetooth or on the network.
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import host.device.BluetoothPrinters;
import host.device.NfcTags;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A16: a printer's NFC tag (reader mode, NDEF intent), Dart asked whether it is connecting, and the nfc discovery stream. */
@Config(shadows = {BluetoothPrinters.ShadowAdapter.class, BluetoothPrinters.ShadowDevice.class, BluetoothPrinters.ShadowSocket.class})
public class NfcTagTest extends AppTestBase {
    private static final String BT_MAC = "AC:3F:A4:01:02:03";
    // The mB parameter holds BT_MAC's hex digits in lowercase without colons. Some reads append an
    // mW parameter to this tag.
    private static final String TAG = "http://www.zebra.com/apps/r/nfc?mB=ac3fa4010203&c=LP4-203&s=XXQ123";
    private static final Map<String, String> NFC = Map.of("call", "startDiscovery", "type", "nfc");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> javaCalls = new CopyOnWriteArrayList<>();
    private final List<Object> routes = new CopyOnWriteArrayList<>();

    /** The device has NFC from the start (Android looks for it once, when MainActivity first resumes). */
    @Before
    @Override
    public void startApp() throws Exception {
        // Must run before super.startApp launches MainActivity, since NFC is looked for only on
        // the activity's first resume.
        NfcTags.enable(RuntimeEnvironment.getApplication());
        super.startApp();
    }

    /** Dart answers isAttemptingPrinterConnection with the given value; the routes it is told to push are kept. */
    private void dartAnswers(boolean attempting) {
        // Setting a handler replaces the previous one on the channel, so a second call to
        // dartAnswers changes the answer for the tags that follow.
        dart.setDartHandler("zebra_aps/method", (call, result) -> {
            javaCalls.add(call.method);
            result.success(attempting);
        });
        dart.setDartHandler("flutter/navigation", (call, result) -> routes.add(call.arguments));
    }

    @Test
    public void aTagAsksDartAndFalseOpensTheAddPrinterPage() {
        dartAnswers(true);
        // A true answer means a connection is under way: the tag is asked about once and no route
        // is pushed.
        assertTrue(NfcTags.read(app, TAG));
        runUntil(() -> javaCalls.size() == 1);
        assertEquals(List.of(), routes);

        dartAnswers(false);
        // The second tag arrives as a new intent to the running activity. Since the answer is now
        // false, the app pushes a route, so the wait is on routes rather than on calls.
        activity.newIntent(NfcTags.intent(TAG));
        runUntil(() -> routes.size() == 1);
        assertEquals(List.of("isAttemptingPrinterConnection", "isAttemptingPrinterConnection"), javaCalls);
        assertEquals(List.of("/dashboard/add-nfc-printer"), routes);
    }

    @Test
    public void nfcDiscoveryFindsTheTagsPrinterOverBluetoothOrByItsNetworkMac() {
        discoverOnlyTheStandIn();
        dartAnswers(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothPrinters.add(BT_MAC, "Desk printer", printer, true);

        // No tag read yet, no Bluetooth permissions: the network search matches nothing.
        assertEquals(List.of(), listen("zebra_aps/callbacks", NFC));

        // With mW added, the network search finds the loopback printer, whose friendly name is
        // SIM24020001.
        NfcTags.read(app, TAG + "&mW=ac3fa4123456");
        assertEquals("127.0.0.1 network SIM24020001", found(listen("zebra_aps/callbacks", NFC)));

        // Once the Bluetooth permissions are granted, a tag without mW finds the device added
        // under BT_MAC. It is reported over Bluetooth with the name that was given to
        // BluetoothPrinters.add.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        NfcTags.read(app, TAG);
        assertEquals(BT_MAC + " bluetooth Desk printer", found(listen("zebra_aps/callbacks", NFC)));
        // Reading the mW tag again switches the result back to the network printer, so only the
        // latest tag counts.
        NfcTags.read(app, TAG + "&mW=ac3fa4123456");
        assertEquals("127.0.0.1 network SIM24020001", found(listen("zebra_aps/callbacks", NFC)));
    }

    private static String found(List<Object> events) {
        // The event list is the assertion message, so a wrong count prints what actually arrived.
        assertEquals(events.toString(), 1, events.size());
        Map<?, ?> printer = (Map<?, ?>) events.get(0);
        return printer.get("address") + " " + printer.get("type") + " " + ((Map<?, ?>) printer.get("settings")).get("FRIENDLY_NAME");
    }
}
