/*
 * Re-finds a USB printer and hands a new printer object to a reconnection handler.
 * reestablishConnection polls USB discovery every 10 seconds until a USB printer is reported, then
 * waits for the USB manager to grant permission for it, checking every 2 seconds. It then opens a
 * fresh UsbConnection on that device and passes the handler a Link-OS printer with the firmware
 * version from waitForPrinterToComeOnlineViaSgdAndGetFwVer.
 */
package com.zebra.sdk.comm.internal;

import android.hardware.usb.UsbDevice;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.UsbConnection;
import com.zebra.sdk.comm.UsbPermissionRequestor;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

public class UsbConnectionReestablisher extends ConnectionReestablisherBase {
    /**
     * Written by the discovery callback and read by the polling loop; it is a field because the
     * anonymous handler cannot assign a local variable.
     */
    private UsbDevice device = null;

    public UsbConnectionReestablisher(Connection zebraPrinterConnection, long reestablishConnectionTimeoutMs) {
        super(zebraPrinterConnection, reestablishConnectionTimeoutMs);
    }

    public void reestablishConnection(final PrinterReconnectionHandler handler) throws ConnectionException, ZebraPrinterLanguageUnknownException, TimeoutException {
        // Cleared on each call so that a device found by an earlier call cannot end this call's
        // loop before discovery has run.
        device = null;

        // Records when this attempt began in the inherited startTime field.
        startTime = System.currentTimeMillis();

        // The connection passed to the constructor must be a UsbConnection, or this cast throws
        // ClassCastException.
        final UsbConnection zebraPrinterConnection = ((UsbConnection)this.zebraPrinterConnection);

        final UsbPermissionRequestor requestor = zebraPrinterConnection.getRequestor();

        // Poll until the device appears.
        //
        while (true) {

            UsbDiscoverer.findPrinters(zebraPrinterConnection.getManager(), new DiscoveryHandler() {
                @Override
                public void foundPrinter(DiscoveredPrinter printer) {
                    // Only USB discoveries are kept, and if several are reported, the last one
                    // overwrites the earlier ones.
                    if (printer instanceof DiscoveredPrinterUsb) {
                        device = ((DiscoveredPrinterUsb) printer).device;
                    }
                }

                @Override
                public void discoveryFinished() {
                }

                @Override
                public void discoveryError(String message) {
                }
            });

            // Device is checked right after findPrinters returns, so only printers reported before
            // that return count for this pass.
            if (device != null) {

                if (!zebraPrinterConnection.getManager().hasPermission(device)) {
                    // With no requestor, no permission prompt is made, and the loop below keeps
                    // waiting for permission granted some other way until timeoutCheck ends it.
                    if (requestor != null) {
                        requestor.requestUsbPermission(device);
                    }
                }

                // Wait for the permission to be granted.
                //
                while (!zebraPrinterConnection.getManager().hasPermission(device)) {
                    Sleeper.sleep(2000);
                    timeoutCheck();
                }

                // A new connection is built on the newly found device instead of reusing the old
                // connection object.
                UsbConnection usbConnection = new UsbConnection(zebraPrinterConnection.getManager(), device);
                String fwVersion = waitForPrinterToComeOnlineViaSgdAndGetFwVer(usbConnection);
                handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(usbConnection)), fwVersion);

                return;
            }

            // Sleep 10 seconds before next iteration for polling
            Sleeper.sleep(10000);
            timeoutCheck();


        }
    }
}
