/*
 * Tests BluetoothLeDiscoverer on Robolectric's Bluetooth shadows. Scan results are queued on the
 * shadow scanner or fed to its registered callback, and the handler records each event as text.
 * The main looper is advanced by hand so the scan timeout fires. The checks cover which adverts
 * count as printers, that a printer is reported once, how a second scan replaces the first, and
 * which error each missing precondition gives.
 */
package com.zebra.smb.sdk.btleComm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Bluetooth LE discovery on Robolectric's scanner: printer adverts (service 0xfd66) found once, then the scan times out when set. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeDiscovererTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, so comparing lists checks the sequence as well as the content.
     */
    private final List<String> events = new ArrayList<>();
    private final DiscoveryHandler handler = new DiscoveryHandler() {
        @Override
        public void foundPrinter(DiscoveredPrinter printer) {
            events.add(printer.address + " " + printer.getDiscoveryDataMap());
        }

        @Override
        public void discoveryFinished() {
            events.add("finished");
        }

        @Override
        public void discoveryError(String message) {
            events.add("error " + message);
        }
    };

    /** An advert: flags, the complete list of one 16-bit service, and, for a printer, its service data (Wi-Fi state 2). */
    private static ScanResult advert(String mac, String name, int service) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Each advert structure is a length byte that counts the type byte and data, then the
        // type: flags, a 16-bit service list, and service data. The UUID goes low byte first, so
        // 0xfd66 gives 0x66 then 0xFD. The service-data length 5 covers the type, two UUID bytes
        // and two data bytes.
        byte[] bytes = {2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8), 5, 0x16, (byte) service, (byte) (service >> 8), 0, 2};
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, 0);
    }

    /** LE supported and the radio on: Robolectric's scanner. */
    private ShadowBluetoothLeScanner leScanner() {
        // Without the LE feature and an enabled adapter, findPrinters reports an error instead of
        // scanning, as the last test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void printerAdvertsAreFoundOnceUntilTheScanTimesOut() {
        ShadowBluetoothLeScanner scanner = leScanner();
        scanner.addScanResult(advert("AC:3F:A4:01:02:03", "Desk printer", 0xfd66));
        scanner.addScanResult(advert("00:1B:66:01:02:03", "Battery", 0x180f));

        BluetoothLeDiscoverer.setDiscoveryTimeoutInterval(5000);
        BluetoothLeDiscoverer.findPrinters(app, handler);
        // The printer arrives again through the live callback yet yields a single event, and the
        // 0x180f advert yields none.
        scanner.getScanCallbacks().iterator().next().onScanResult(1, advert("AC:3F:A4:01:02:03", "Desk printer", 0xfd66));
        assertEquals(List.of("AC:3F:A4:01:02:03 {FRIENDLY_NAME=Desk printer, WIFI_STATE=2}"), events);
        // Five seconds matches the 5000 ms timeout, so finished is reported and the scan callback
        // is unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("finished", events.get(1));
        assertEquals(0, scanner.getScanCallbacks().size());
    }

    @Test
    public void aSecondScanStopsTheFirstAndKeepsItsOwnTimeout() {
        ShadowBluetoothLeScanner scanner = leScanner();

        BluetoothLeDiscoverer.setDiscoveryTimeoutInterval(5000);
        BluetoothLeDiscoverer.findPrinters(app, handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After this call only one callback stays registered, and the first scan's timeout at 5 s
        // reports nothing; finished comes 5 s after this call, at 8 s.
        BluetoothLeDiscoverer.findPrinters(app, handler);
        assertEquals(1, scanner.getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("finished"), events);
        assertEquals(0, scanner.getScanCallbacks().size());
    }

    @Test
    public void noLeFeatureNoRadioOrTheRadioOffIsAnError() {
        // The three calls fail in turn: no LE feature, then the feature with the adapter not
        // enabled, then no Bluetooth support at all.
        BluetoothLeDiscoverer.findPrinters(app, handler);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeDiscoverer.findPrinters(app, handler);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothLeDiscoverer.findPrinters(app, handler);
        assertEquals(List.of("error No bluetooth low energy radio found", "error Bluetooth radio is currently disabled",
                "error No bluetooth radio found"), events);
    }
}
