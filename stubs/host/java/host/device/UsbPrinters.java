/*
 * Device bridges (not rebuilt): USB printers under Robolectric, for the tests and the start. A printer
 * attached here is a USB device of the printer maker's vendor id (2655, 0x0A5F) with one printer-class
 * interface of two bulk endpoints (OUT 0x01, IN 0x81); its USB serial number and product name are given,
 * its manufacturer name is the stand-in's device.company_name. Its IEEE-1284 device id, read with the
 * class request GET_DEVICE_ID (control transfer 0xA1, request 0), is two length bytes (big-endian,
 * counting themselves) and "MFG:<manufacturer>;CMD:ZPL;MDL:<product>;SN:<serial>;" (no SN field for an
 * empty serial). Every claimed interface gets a session of its own on the stand-in's engine
 * (PrinterStandIn.serve): bulk OUT transfers reach it, bulk IN transfers take its replies (-1 when none
 * comes within the timeout). Robolectric's UsbManager grants nothing on requestPermission; the request
 * waits here until answer() plays the user's choice: it grants or not, then sends the PendingIntent the
 * app passed, as Android does. The shadows below carry it: name them in @Config(shadows = ...).
 */
package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import host.printer.PrinterStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbPrinters {
    public static final int VENDOR_ID = 2655;
    public static final int PRODUCT_ID = 0x0100;

    /** Attached printers by device name. */
    private static final Map<String, PrinterStandIn> ATTACHED = new ConcurrentHashMap<>();
    /** The app's permission requests waiting for an answer, by device name. */
    private static final Map<String, PendingIntent> REQUESTS = new ConcurrentHashMap<>();
    /** The device they belong to: each test has a new Application, and starts with none. */
    private static Application owner;

    private UsbPrinters() {
    }

    /**
     * Plugs a printer in, without permission for the app yet. Android also starts the app's activity
     * with ACTION_USB_DEVICE_ATTACHED (its filter); that is the caller's part (ActivityController.newIntent).
     *
     * @param name the device name, e.g. "/dev/bus/usb/001/002"
     */
    public static UsbDevice attach(Context context, String name, String serial, String product, PrinterStandIn printer) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, printer.get("device.company_name"), product,
                "1.00", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        attached().put(name, printer);
        shadowOf(manager(context)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Unplugs a printer: Android's ACTION_USB_DEVICE_DETACHED broadcast follows. */
    public static void detach(Context context, String name) {
        UsbDevice device = device(context, name);
        attached().remove(name);
        requests().remove(name);
        shadowOf(manager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * The user's answer to the app's permission request (granted beforehand when the app has not asked).
     *
     * @return true if a request of the app was answered
     */
    public static boolean answer(Context context, String name, boolean granted) throws PendingIntent.CanceledException {
        UsbDevice device = device(context, name);
        if (granted) {
            manager(context).grantPermission(device);
        }
        PendingIntent request = requests().remove(name);
        if (request != null) {
            request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
        return request != null;
    }

    private static synchronized Map<String, PrinterStandIn> attached() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            ATTACHED.clear();
            REQUESTS.clear();
        }
        return ATTACHED;
    }

    private static Map<String, PendingIntent> requests() {
        attached();
        return REQUESTS;
    }

    private static UsbManager manager(Context context) {
        return context.getSystemService(UsbManager.class);
    }

    private static UsbDevice device(Context context, String name) {
        UsbDevice device = manager(context).getDeviceList().get(name);
        if (device == null) {
            throw new IllegalArgumentException("no USB device " + name + " is attached");
        }
        return device;
    }

    /** UsbManager: a permission request waits for answer(); a device no longer attached opens as null, as on Android. */
    @Implements(UsbManager.class)
    public static class ShadowManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            requests().put(device.getDeviceName(), pendingIntent);
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return attached().containsKey(device.getDeviceName()) ? super.openDevice(device) : null;
        }
    }

    /** An opened device: the device id, and bulk transfers to and from the stand-in. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnection {
        @RealObject
        private UsbDeviceConnection connection;
        private volatile PrinterLink link;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            PrinterStandIn printer = attached().get(device().getDeviceName());
            if (printer == null) {
                return false;
            }
            link = new PrinterLink(printer, "usb " + device().getDeviceName());
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            close();
            return true;
        }

        @Implementation
        protected void close() {
            if (link != null) {
                link.close();
            }
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            UsbDevice device = device();
            if (requestType != 0xA1 || request != 0 || !attached().containsKey(device.getDeviceName())) {
                return -1;
            }
            String serial = device.getSerialNumber();
            byte[] id = ("MFG:" + device.getManufacturerName() + ";CMD:ZPL;MDL:" + device.getProductName() + ";"
                    + (serial.isEmpty() ? "" : "SN:" + serial + ";")).getBytes(StandardCharsets.US_ASCII);
            int count = Math.min(length, id.length + 2);
            buffer[0] = (byte) ((id.length + 2) >> 8);
            buffer[1] = (byte) (id.length + 2);
            System.arraycopy(id, 0, buffer, 2, count - 2);
            return count;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (link == null || !attached().containsKey(device().getDeviceName())) {
                close();
                return -1;
            }
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    link.toPrinter.out.write(buffer, 0, length);
                    return length;
                }
                return link.toApp.take(buffer, 0, length, timeout);
            } catch (IOException e) {
                return -1;
            }
        }

        private UsbDevice device() {
            return ReflectionHelpers.getField(connection, "mDevice");
        }
    }
}
