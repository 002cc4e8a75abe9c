/*
 * Opens a USB link only when the app already holds permission for the device, then builds a
 * ZebraUsbSocket and connects it before returning it.
 */
package com.zebra.sdk.comm;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.internal.ZebraConnector;
import com.zebra.sdk.comm.internal.ZebraSocket;

import java.io.IOException;

/**
 * Opens the USB link to one device through the Android USB host API.
 */
class UsbZebraConnectorImpl implements ZebraConnector {

    private final UsbManager manager;
    private final UsbDevice device;

    UsbZebraConnectorImpl(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public ZebraSocket open() throws IOException {
        // Fails at once with an IOException naming the device, which ConnectionA reports as a
        // ConnectionException.
        if (!manager.hasPermission(device)) {
            throw new IOException("No permission to use USB device " + device.getDeviceName());
        }
        ZebraUsbSocket socket = new ZebraUsbSocket(manager, device);
        socket.connect();
        return socket;
    }
}
