package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;

/**
 * A printer found over Bluetooth. Its discovery data holds ADDRESS and FRIENDLY_NAME.
 */
public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {

    private static final long serialVersionUID = 1L;

    /**
     * The name the printer announces over Bluetooth.
     */
    public final String friendlyName;

    /**
     * @param address the Bluetooth MAC address
     * @param friendlyName the announced name
     */
    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
        discoSettings.put("ADDRESS", address);
        discoSettings.put("FRIENDLY_NAME", friendlyName);
    }

    @Override
    public Connection getConnection() {
        return new BluetoothConnection(address);
    }
}
