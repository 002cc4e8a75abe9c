/*
 * Exercises UsbConnection under Robolectric, with the UsbPrinters shadows bridging attached device
 * paths to a PrinterStandIn. A device is attached with a path, serial number and model. Until
 * UsbPrinters.answer(..., true) is called for that path, a new connection reports no attributes
 * and an empty serial. After that call, the serial, manufacturer and model come from the device,
 * and SGD commands reach the printer. Detaching the path makes transfers and later opens fail with
 * ConnectionException.
 */
package com.zebra.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.printer.SGD;

import host.device.UsbPrinters;
import host.printer.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

/** The USB connection to a printer the host bridges to the stand-in (device id, serial number, SGD). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinters.ShadowManager.class, UsbPrinters.ShadowConnection.class})
public class UsbConnectionTest {
    private final PrinterStandIn printer = new PrinterStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager manager = app.getSystemService(UsbManager.class);

    // Empty, and declared throwing so that the printer field's initializer may throw a checked
    // exception.
    public UsbConnectionTest() throws Exception {
    }

    @After
    public void stopPrinter() {
        printer.stop();
    }

    @Test
    public void deviceIdSerialNumberAndSgdOverUsb() throws Exception {
        UsbDevice device = UsbPrinters.attach(app, "/dev/bus/usb/001/002", "XXQ123", "LP4-203", printer);
        // Built before answer for this path, so its attributes are null and its serial number is
        // the empty string.
        UsbConnection refused = new UsbConnection(manager, device);
        assertNull(refused.getConnectionAttributes());
        assertEquals("", refused.getSerialNumber());

        UsbPrinters.answer(app, "/dev/bus/usb/001/002", true);
        UsbConnection connection = new UsbConnection(manager, device);
        assertEquals("XXQ123", connection.getSerialNumber());
        // The manufacturer is the printer's device.company_name, the model is the attached
        // "LP4-203", and the vid attribute reads "2655".
        assertEquals(printer.get("device.company_name") + " LP4-203 2655",
                connection.getManufacturer() + " " + connection.getConnectionAttributes().get("MODEL") + " "
                        + connection.getConnectionAttributes().get("vid"));
        connection.open();
        // A set followed by a get round-trips over USB and returns the new speed, "3".
        SGD.SET("media.speed", "3", connection);
        assertEquals("3", SGD.GET("media.speed", connection));
        connection.close();

        // A device id without a serial number: the printer is asked for its unique id.
        UsbDevice noSerial = UsbPrinters.attach(app, "/dev/bus/usb/001/003", "", "LP4-203", printer);
        UsbPrinters.answer(app, "/dev/bus/usb/001/003", true);
        // The device was attached with an empty serial, so getSerialNumber falls back to the
        // printer's device.unique_id.
        assertEquals(printer.get("device.unique_id"), new UsbConnection(manager, noSerial).getSerialNumber());
    }

    @Test
    public void readGivesTheBytesThatCameAndAnUnpluggedPrinterFails() throws Exception {
        UsbDevice device = UsbPrinters.attach(app, "/dev/bus/usb/001/004", "XXQ124", "LP4-203", printer);
        UsbPrinters.answer(app, "/dev/bus/usb/001/004", true);
        UsbConnection connection = new UsbConnection(manager, device);
        // Created while the device is attached but opened only after it is detached.
        UsbConnection later = new UsbConnection(manager, device);
        connection.open();
        connection.setReadTimeout(5000);
        connection.write("! U1 getvar \"media.speed\"\r\n".getBytes());
        // The reply is the speed wrapped in double quotes, exactly as the printer sent it.
        assertEquals("\"" + printer.get("media.speed") + "\"", new String(connection.read(100)));

        // After the detach, the next write's transfer fails and throws ConnectionException.
        UsbPrinters.detach(app, "/dev/bus/usb/001/004");
        try {
            connection.write("~HS".getBytes());
            fail("the printer is unplugged");
        } catch (ConnectionException expected) {
            // the transfer failed
        }
        manager.grantPermission(device); // unplugged after the permission check: the device opens as null
        try {
            later.open();
            fail("the printer is unplugged");
        } catch (ConnectionException expected) {
            // The open fails with an IOException as the cause of the ConnectionException.
            assertTrue(expected.getCause() instanceof IOException);
        }
    }
}
