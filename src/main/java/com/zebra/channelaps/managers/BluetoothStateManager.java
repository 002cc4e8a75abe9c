/*
 * Answers Bluetooth questions through the adapter reached from ChannelApplication's context, so it
 * works only after that class's onCreate has run. Bonded-device lookup and discovery cancelling
 * run only when BLUETOOTH_SCAN is granted or the device runs below Android 12 (API 31), which
 * lacks that permission.
 */
package com.zebra.channelaps.managers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zebra.channelaps.ChannelApplication;

import java.util.Set;

public class BluetoothStateManager {
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager btManager = (BluetoothManager) ChannelApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return btManager.getAdapter();
    }

    public boolean isBtEnabled() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return bluetoothAdapter.isEnabled();
    }

    public boolean isDeviceBonded(String address) {
        if ((ContextCompat.checkSelfPermission(ChannelApplication.getAppContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Uses exact string equality, so an address that differs only in letter case does not
            // match.
            return pairedDevices.stream().anyMatch(device -> device.getAddress().equals(address));
        }
        // Without the permission on API 31 or later, this returns false even for a paired device.
        return false;
    }

    public void stopBluetoothDiscovery(Context context) {
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            bluetoothAdapter.cancelDiscovery();
        }
    }
}
