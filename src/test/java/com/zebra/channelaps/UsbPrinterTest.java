/*
 * Tests USB printers through the UsbPrinters shadows for the manager and the connection. attach
 * registers a device path with a serial and a model, backed by the loopback printer; answer
 * settles that device's permission; detach removes it. Against these device changes, the test
 * checks connectPrinter over USB and requestPermission, whose reply waits for the permission to be
 * settled. It also checks the zebra_aps/usb_discovery stream, whose events map device paths to
 * models.
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zebra.channelaps.channel.FlutterCommunicationChannel;

import host.device.UsbPrinters;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** A4 over USB, A12 (the USB permission request) and A13 (the USB printer list). */
@Config(shadows = {UsbPrinters.ShadowManager.class, UsbPrinters.ShadowConnection.class})
public class UsbPrinterTest extends AppTestBase {
    private static final String FIRST = "/dev/bus/usb/001/002";
    private static final String SECOND = "/dev/bus/usb/001/003";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectOverUsbThenReadTheSettings() throws Exception {
        UsbPrinters.attach(app, FIRST, "XXQ123", "LP4-203", printer);
        Map<String, Object> usb = Map.of("type", "usb", "address", FIRST, "FRIENDLY_NAME", "");
        // Before permission is settled the connect fails with PRINTER_BONDING_ERROR; only the code
        // is compared.
        assertEquals("PRINTER_BONDING_ERROR", call("connectPrinter", usb).toString().split(":")[0]);
        // Granting permission lets the same connect succeed and reach the loopback printer.
        UsbPrinters.answer(app, FIRST, true);
        assertEquals("true", call("connectPrinter", usb).toString());
        Map<?, ?> values = (Map<?, ?>) call("getSettingsFromPrinter", Map.of("key", List.of("dpi", "model"))).value;
        assertEquals("203 LP4-203", values.get("dpi") + " " + values.get("model"));
    }

    @Test
    public void requestPermissionIsAnsweredAtOnceOrByThePermissionBroadcast() throws Exception {
        UsbPrinters.attach(app, FIRST, "XXQ123", "LP4-203", printer);
        Map<String, String> first = Map.of("address", FIRST);
        for (boolean granted : new boolean[] {false, true}) {
            // A fresh Reply each round, since each request gets exactly one reply.
            Reply asked = new Reply();
            dart.callFromDart("zebra_aps/method", "requestPermission", first, asked);
            // The request stays unanswered until the permission is settled, so done is still false
            // right after the call.
            assertFalse(asked.done);
            // answer returns true here, and the reply carries its value: false in the first round,
            // true in the second.
            assertTrue(UsbPrinters.answer(app, FIRST, granted));
            runUntil(() -> asked.done);
            assertEquals(String.valueOf(granted), asked.toString());
        }
        // With permission already held, the call replies true without waiting.
        assertEquals("true", call("requestPermission", first).toString());
    }

    @Test
    public void aLaterPermissionBroadcastDoesNotAnswerTheRequestAgain() throws Exception {
        UsbPrinters.attach(app, FIRST, "XXQ123", "LP4-203", printer);
        Reply asked = new Reply(); // the engine's own result, which takes one reply
        // onMethodCall is called on the channel object itself, so the reply goes straight into
        // asked.
        FlutterCommunicationChannel.getInstance(app).onMethodCall(new MethodCall("requestPermission", Map.of("address", FIRST)), asked);
        UsbPrinters.answer(app, FIRST, false);
        runUntil(() -> asked.done);
        UsbPrinters.answer(app, FIRST, true); // granted later, with no request pending
        // The permission broadcast is sent by hand and the main looper idled, so any second reply
        // would have reached asked before the check.
        app.sendBroadcast(new Intent("com.zebra.channelaps.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        // asked still holds the first answer, false, even though permission is now granted.
        assertEquals("false", asked.toString());
    }

    @Test
    public void theUsbListFollowsAttachDetachAndRefresh() throws Exception {
        UsbPrinters.attach(app, FIRST, "XXQ123", "LP4-203", printer);
        // Listening starts after FIRST is attached, so the first list holds only FIRST.
        List<Object> lists = startListening("zebra_aps/usb_discovery", null, new AtomicBoolean());
        List<String> javaCalls = new CopyOnWriteArrayList<>();
        // Dart's handler records each method name and replies null, so the app's
        // showDetachSnackBar call can be waited for.
        dart.setDartHandler("zebra_aps/method", (call, result) -> {
            javaCalls.add(call.method);
            result.success(null);
        });

        // The second device is attached and then also delivered as an ACTION_USB_DEVICE_ATTACHED
        // intent to the running activity.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, UsbPrinters.attach(app, SECOND, "XXQ124", "LP2-300", printer));
        activity.newIntent(attached);
        UsbPrinters.detach(app, FIRST);
        runUntil(() -> javaCalls.contains("showDetachSnackBar"));
        connect();
        assertEquals("true", call("refreshUsbPrintersList", null).toString());
        // Four lists in order: FIRST alone at the start, both after the attach intent, then SECOND
        // alone twice, after the detach.
        assertEquals(List.of(Map.of(FIRST, "LP4-203"), Map.of(FIRST, "LP4-203", SECOND, "LP2-300"), Map.of(SECOND, "LP2-300"),
                Map.of(SECOND, "LP2-300")), lists);
        // The network connect and the USB refresh send no commands to the printer.
        assertEquals(List.of(), printer.commands());
    }
}
