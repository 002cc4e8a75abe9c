package com.zebra.sdk.comm;

import android.hardware.usb.UsbDevice;

/**
 * Asks the user for permission to use a USB device, for example through
 * UsbManager.requestPermission with the application's pending intent.
 */
public interface UsbPermissionRequestor {

    /**
     * @param device the device that needs permission
     */
    public void requestUsbPermission(UsbDevice device);
}
