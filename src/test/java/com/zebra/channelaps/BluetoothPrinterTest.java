/*
 * Drives connectPrinter over Bluetooth and the Bluetooth discovery stream through the
 * BluetoothPrinters shadows for adapter, device and socket, with the loopback printer behind the
 * added device. Each test first turns the shadow radio on. Afterwards the selected connection is
 * closed through BluetoothConnectionTest.withoutWaits and the selection is cleared. JUnit runs
 * that before AppTestBase's own teardown. Replies are compared as Reply text, so errors read as
 * "CODE: message".
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.zebra.channelaps.managers.SelectedPrinterManager;
import com.zebra.sdk.comm.BluetoothConnectionTest;
import com.zebra.sdk.comm.Connection;

import host.device.BluetoothPrinters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** A4 over Bluetooth (insecure RFCOMM, and its two error codes) and A15 (the Bluetooth discovery stream). */
@Config(shadows = {BluetoothPrinters.ShadowAdapter.class, BluetoothPrinters.ShadowDevice.class, BluetoothPrinters.ShadowSocket.class})
public class BluetoothPrinterTest extends AppTestBase {
    // The one device address every test here registers or connects to.
    private static final String MAC = "AC:3F:A4:01:02:03";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void radioOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Closes the printer's link before AppTestBase does, without the 5 s wait of a Bluetooth close. */
    @After
    public void closeAtOnce() {
        Connection connection = SelectedPrinterManager.getInstance().getSelectedPrinterConnection();
        if (connection != null) {
            BluetoothConnectionTest.withoutWaits(connection::close);
        }
        // Clearing the selection after the quick close leaves AppTestBase's teardown, which runs
        // next, working on the selection as this method left it.
        SelectedPrinterManager.getInstance().clearSelectedPrinter();
    }

    private Reply connectBluetooth(String mac) {
        return call("connectPrinter", Map.of("type", "bluetooth", "address", mac, "FRIENDLY_NAME", "Desk printer"));
    }

    @Test
    public void connectOverBluetoothThenReadTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The device is added with the loopback printer behind it, so the settings read below
        // reaches that printer.
        BluetoothPrinters.add(MAC, "Desk printer", printer, true);
        assertEquals("true", connectBluetooth(MAC).toString());
        // getSettingsFromPrinter takes its keys as a list under "key" and replies with a map. Only
        // dpi and model are read from it here.
        Map<?, ?> values = (Map<?, ?>) call("getSettingsFromPrinter", Map.of("key", List.of("dpi", "model"))).value;
        assertEquals("203 LP4-203", values.get("dpi") + " " + values.get("model"));
    }

    @Test
    public void aFailedConnectIsABondingErrorUnlessTheDeviceIsBonded() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // With no device added, the failed connect is reported as PRINTER_BONDING_ERROR with the
        // socket's message.
        assertEquals("PRINTER_BONDING_ERROR: Could not connect to device: read failed, socket might closed or timeout, read ret: -1",
                connectBluetooth(MAC).toString());
        // Once the MAC is added with true as the last argument, which the test name calls bonded,
        // but with no printer behind it, the same failure becomes PRINTER_CONNECTION_ERROR. Only
        // the code before the first colon is compared.
        BluetoothPrinters.add(MAC, "Desk printer", null, true);
        assertEquals("PRINTER_CONNECTION_ERROR", connectBluetooth(MAC).toString().split(":")[0]);
    }

    @Test
    public void bluetoothDiscoveryReportsThePrintersInRangeOnlyWithThePermissions() {
        BluetoothPrinters.add(MAC, "Desk printer", printer, false);
        Map<String, String> bluetooth = Map.of("call", "startDiscovery", "type", "bluetooth");
        // Without any Bluetooth or location permission the stream ends with no events, even though
        // a device is in range.
        assertEquals(List.of(), listen("zebra_aps/callbacks", bluetooth));

        // With BLUETOOTH_CONNECT, BLUETOOTH_SCAN and ACCESS_COARSE_LOCATION granted, the same
        // request reports the one added device. Its settings carry the MAC and the friendly name
        // that was given to add.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Object> events = listen("zebra_aps/callbacks", bluetooth);
        assertEquals(List.of(Map.of("address", MAC, "type", "bluetooth", "settings", Map.of("ADDRESS", MAC, "FRIENDLY_NAME", "Desk printer"))),
                events);
    }
}
