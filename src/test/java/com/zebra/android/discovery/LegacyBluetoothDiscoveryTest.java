/*
 * Runs BluetoothDiscoverer.findPrinters under Robolectric, using the adapter shadow named in
 * @Config. A call made before the adapter is enabled, with a null handler, must throw. After the
 * adapter is enabled and one device is registered, every handler callback is recorded as a string.
 * The main looper is then drained and the recorded order is checked.
 */
package com.zebra.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.zebra.android.comm.ZebraPrinterConnectionException;

import host.device.BluetoothPrinters;
import host.printer.PrinterStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The legacy Bluetooth discovery reports a printer in range to a legacy handler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinters.ShadowAdapter.class)
public class LegacyBluetoothDiscoveryTest {

    @Test
    public void printerInRangeIsFoundThenTheScanEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Neither the adapter has been enabled nor a handler given yet, so this call must fail
        // with the legacy connection exception.
        assertThrows(ZebraPrinterConnectionException.class, () -> BluetoothDiscoverer.findPrinters(app, null));

        shadowOf(adapter).setEnabled(true);
        // Registers the one device the scan can report; its address and friendly name are the two
        // words the first event must carry.
        BluetoothPrinters.add("AC:3F:A4:01:02:03", "XXZKJ203", new PrinterStandIn(), false);
        List<String> events = new ArrayList<>();
        // Each callback appends to the same list, so the final assertion checks the order as well:
        // found before finished, with no error message.
        BluetoothDiscoverer.findPrinters(app, new DiscoveryHandler() {
            @Override
            public void foundPrinter(DiscoveredPrinter printer) {
                // The cast relies on the found printer being a DiscoveredPrinterBluetooth, whose
                // friendlyName field supplies the second word.
                events.add(printer.address + " " + ((DiscoveredPrinterBluetooth) printer).friendlyName);
            }

            @Override
            public void discoveryFinished() {
                events.add("finished");
            }

            @Override
            public void discoveryError(String message) {
                events.add(message);
            }
        });
        // Idling the main looper runs everything queued on it, so callbacks delivered there have
        // all arrived before the list is checked.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of("AC:3F:A4:01:02:03 XXZKJ203", "finished"), events);
    }
}
