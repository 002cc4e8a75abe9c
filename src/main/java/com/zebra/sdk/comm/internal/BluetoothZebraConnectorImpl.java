package com.zebra.sdk.comm.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zebra.sdk.comm.ConnectionChannel;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to one printer on one of its two channels. The printing channel is the
 * standard Serial Port Profile service; the status channel is a second RFCOMM service with its own
 * UUID (chosen by this project, see {@link #STATUS_CHANNEL_UUID}). {@link #open()} blocks while
 * the socket connects, so it must not run on the main thread.
 */
public class BluetoothZebraConnectorImpl implements ZebraConnector {

    /**
     * The Serial Port Profile service, which carries the printing channel.
     */
    public static final UUID PRINTING_CHANNEL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The service that carries the status channel. The tree does not fix it; this value is the
     * project's choice and the printer stand-in offers the same one.
     */
    public static final UUID STATUS_CHANNEL_UUID = UUID.fromString("994bbd94-3f16-426c-8465-c7d3e3793cd2");

    private final String macAddress;
    private final ConnectionChannel channel;
    private final boolean insecure;

    /**
     * @param macAddress the printer's MAC address in the form "AA:BB:CC:DD:EE:FF"
     * @param channel the channel to open
     */
    public BluetoothZebraConnectorImpl(String macAddress, ConnectionChannel channel) {
        this(macAddress, channel, false);
    }

    /**
     * @param macAddress the printer's MAC address in the form "AA:BB:CC:DD:EE:FF"
     * @param channel the channel to open
     * @param insecure true to open an insecure (unauthenticated) RFCOMM socket
     */
    public BluetoothZebraConnectorImpl(String macAddress, ConnectionChannel channel, boolean insecure) {
        this.macAddress = macAddress;
        this.channel = channel;
        this.insecure = insecure;
    }

    @Override
    public ZebraSocket open() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("No bluetooth radio found");
        }
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        UUID service = channel == ConnectionChannel.STATUS_CHANNEL ? STATUS_CHANNEL_UUID : PRINTING_CHANNEL_UUID;
        BluetoothSocket bluetoothSocket = insecure
                ? device.createInsecureRfcommSocketToServiceRecord(service)
                : device.createRfcommSocketToServiceRecord(service);
        ZebraSocket socket = new ZebraBluetoothSocket(bluetoothSocket);
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
