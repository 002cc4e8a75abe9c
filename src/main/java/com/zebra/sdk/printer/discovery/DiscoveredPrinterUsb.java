package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.UsbConnection;

/**
 * A printer attached over USB. Its address, and the ADDRESS of its discovery data, is the device
 * name (for example "/dev/bus/usb/001/002").
 */
public class DiscoveredPrinterUsb extends DiscoveredPrinter {

    private static final long serialVersionUID = 1L;

    /**
     * The attached device.
     */
    public final UsbDevice device;

    private final transient UsbManager manager;

    /**
     * @param deviceName the device name
     * @param manager the USB manager that reaches the device
     * @param device the device
     */
    public DiscoveredPrinterUsb(String deviceName, UsbManager manager, UsbDevice device) {
        super(deviceName);
        this.manager = manager;
        this.device = device;
        discoSettings.put("ADDRESS", deviceName);
    }

    /**
     * Note that the UsbConnection constructor already talks to the device to read its IDs.
     */
    @Override
    public Connection getConnection() {
        return new UsbConnection(manager, device);
    }
}
