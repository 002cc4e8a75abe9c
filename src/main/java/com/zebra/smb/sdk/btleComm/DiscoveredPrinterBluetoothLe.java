package com.zebra.smb.sdk.btleComm;

import android.content.Context;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

/**
 * A printer found by BluetoothLeDiscoverer. The discovery map holds FRIENDLY_NAME (when the
 * device has a name) and WIFI_STATE: -1 when the advert carries none, else 0 not configured,
 * 1 configured but not connected, 2 connected with an IP address, 3 connected to the cloud.
 */
public class DiscoveredPrinterBluetoothLe extends DiscoveredPrinter {

    private static final long serialVersionUID = 1L;

    public DiscoveredPrinterBluetoothLe(String address, String friendlyName, byte wifiState, Context context) {
        super(address);
        if (friendlyName != null) {
            discoSettings.put("FRIENDLY_NAME", friendlyName);
        }
        discoSettings.put("WIFI_STATE", Byte.toString(wifiState));
    }

    /**
     * There is no Bluetooth LE connection type.
     */
    @Override
    public Connection getConnection() {
        throw new UnsupportedOperationException("Bluetooth LE printers have no Connection");
    }
}
