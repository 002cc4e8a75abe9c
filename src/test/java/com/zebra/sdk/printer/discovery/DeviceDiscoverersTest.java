package com.zebra.sdk.printer.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;

import host.device.BluetoothPrinters;
import host.device.UsbPrinters;
import host.printer.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Bluetooth, USB and NFC-link discoverers on the host's devices (the legacy one: LegacyBluetoothDiscoveryTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothPrinters.ShadowAdapter.class, BluetoothPrinters.ShadowDevice.class, BluetoothPrinters.ShadowSocket.class,
        UsbPrinters.ShadowManager.class, UsbPrinters.ShadowConnection.class})
public class DeviceDiscoverersTest {
    private static final String MAC = "AC:3F:A4:01:02:03";
    private final PrinterStandIn printer = new PrinterStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Properties savedProperties = (Properties) System.getProperties().clone();

    public DeviceDiscoverersTest() throws Exception {
    }

    @After
    public void stopPrinter() {
        printer.stop();
        System.setProperties(savedProperties);
    }

    /** What a search reports: "address [name]" per printer, then "finished" or "error message". */
    private static final class Results implements DiscoveryHandler {
        final List<String> lines = new CopyOnWriteArrayList<>();
        volatile boolean ended;

        @Override
        public void foundPrinter(DiscoveredPrinter found) {
            lines.add(found.address + (found instanceof DiscoveredPrinterBluetooth ? " " + ((DiscoveredPrinterBluetooth) found).friendlyName : ""));
        }

        @Override
        public void discoveryFinished() {
            lines.add("finished");
            ended = true;
        }

        @Override
        public void discoveryError(String message) {
            lines.add("error " + message);
            ended = true;
        }

        List<String> whenEnded() {
            for (long end = System.currentTimeMillis() + 10000; !ended && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            return lines;
        }
    }

    @Test
    public void bluetoothDiscovererReportsThePrintersInRange() throws Exception {
        String off = assertThrows(ConnectionException.class, () -> BluetoothDiscoverer.findPrinters(app, new Results())).getMessage();
        assertEquals("Bluetooth radio is currently disabled", off);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothPrinters.add(MAC, "Desk printer", printer, true);
        BluetoothPrinters.add("AC:3F:A4:09:09:09", "Switched off", null, true);
        shadowOf(BluetoothPrinters.add("00:1B:66:01:02:03", "Headphones", printer, true))
                .setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));

        Results results = new Results();
        BluetoothDiscoverer.findPrinters(app, results);
        assertEquals(List.of(MAC + " Desk printer", "finished"), results.whenEnded());
    }

    @Test
    public void usbDiscovererListsThePrinterMakersDevices() {
        UsbManager manager = app.getSystemService(UsbManager.class);
        UsbPrinters.attach(app, "/dev/bus/usb/001/002", "XXQ123", "LP4-203", printer);
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x046D, 0xC077, 0, 0, 0, "Mice Inc", "Mouse", "1.00",
                new UsbConfiguration[0], "M1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(manager).addOrUpdateUsbDevice(other, true);
        Results results = new Results();
        UsbDiscoverer.findPrinters(manager, results);
        assertEquals(List.of("/dev/bus/usb/001/002", "finished"), results.lines);
    }

    @Test
    public void urlDiscovererReportsTheLinksBluetoothPrinterThenNetworkPrintersWithItsMac() throws Exception {
        printer.start();
        System.setProperty("discovery.targets", "127.0.0.1");
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "300");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothPrinters.add(MAC, "Desk printer", printer, true);

        Results results = new Results();
        UrlPrinterDiscoverer.findPrinters("\u0001zebra.com/apps/r/nfc?mB=ac3fa4010203&mW=ac3fa4123456&c=LP4", results, app);
        assertEquals(List.of(MAC + " Desk printer", "127.0.0.1", "finished"), results.whenEnded());
        Results other = new Results();
        UrlPrinterDiscoverer.findPrinters("\u0001zebra.com/apps/r/nfc?mB=ac3fa4090909", other, app);
        assertEquals(List.of("AC:3F:A4:09:09:09 ", "finished"), other.whenEnded());
        assertTrue(assertThrows(DiscoveryException.class, () -> UrlPrinterDiscoverer.findPrinters("http://example.com/", other, app))
                .getMessage().startsWith("The supplied data is not a printer link"));
    }
}
