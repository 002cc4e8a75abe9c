package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zebra.sdk.comm.ConnectionException;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds Bluetooth printers with a classic Bluetooth scan. Every device whose class is in the
 * imaging major class (printers) is reported once; the handler is called on the main thread, and
 * discoveryFinished comes when the scan ends (also when it is cancelled).
 */
public class BluetoothDiscoverer {

    private BluetoothDiscoverer() {
    }

    /**
     * Starts the scan and returns at once.
     *
     * @param context the context to register the scan receiver with
     * @param discoveryHandler the receiver of the results
     * @throws ConnectionException if there is no Bluetooth radio, it is off, or the scan cannot start
     */
    public static void findPrinters(Context context, final DiscoveryHandler discoveryHandler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("No bluetooth radio found");
        }
        if (!adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth radio is currently disabled");
        }

        final Context appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private final Set<String> reported = new HashSet<String>();

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    if (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING && reported.add(device.getAddress())) {
                        discoveryHandler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    appContext.unregisterReceiver(this);
                    discoveryHandler.discoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        appContext.registerReceiver(receiver, filter);

        if (!adapter.startDiscovery()) {
            appContext.unregisterReceiver(receiver);
            throw new ConnectionException("Bluetooth discovery could not be started");
        }
    }
}
