package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Lists the printers attached over USB: every device with the printer maker's USB vendor ID.
 * The search is synchronous: all results and discoveryFinished are delivered before it returns.
 */
public class UsbDiscoverer {

    /**
     * The USB vendor ID of the printers (0x0A5F).
     */
    public static final int PRINTER_VENDOR_ID = 0x0A5F;

    private UsbDiscoverer() {
    }

    /**
     * @param usbManager the USB manager
     * @param discoveryHandler the receiver of the results
     */
    public static void findPrinters(UsbManager usbManager, DiscoveryHandler discoveryHandler) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == PRINTER_VENDOR_ID) {
                discoveryHandler.foundPrinter(new DiscoveredPrinterUsb(device.getDeviceName(), usbManager, device));
            }
        }
        discoveryHandler.discoveryFinished();
    }
}
