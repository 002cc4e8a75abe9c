package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.BluetoothHelper;
import com.zebra.sdk.comm.internal.BluetoothZebraConnectorImpl;

/**
 * A Bluetooth connection on the printing channel that opens an insecure RFCOMM socket, so it
 * needs no authenticated pairing.
 */
public class BluetoothConnectionInsecure extends BluetoothConnection {

    /**
     * Creates a connection with the default timeouts (5000 ms for a reply to start, 500 ms of
     * silence to end it).
     *
     * @param macAddress the Bluetooth MAC address of the printer
     */
    public BluetoothConnectionInsecure(String macAddress) {
        super(new BluetoothZebraConnectorImpl(BluetoothHelper.formatMacAddress(macAddress),
                ConnectionChannel.PRINTING_CHANNEL, true), BluetoothHelper.formatMacAddress(macAddress), 5000, 500);
    }
}
