/*
 * Checks two zebra_aps/method calls against Robolectric's shadow Bluetooth adapter. isBtEnabled
 * replies with the adapter's enabled flag as it is at the time of each call.
 * stopBluetoothDiscovery replies true in both cases, but it ends a running discovery only while
 * BLUETOOTH_SCAN is granted.
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A3 (isBtEnabled) and A11 (stopBluetoothDiscovery) on the device's Bluetooth adapter. */
public class BluetoothCallsTest extends AppTestBase {

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void isBtEnabledAnswersTheAdaptersState() {
        // The flag is flipped between two calls, so each reply must follow the adapter's current
        // state.
        shadowOf(adapter()).setEnabled(true);
        assertEquals("true", call("isBtEnabled", null).toString());
        shadowOf(adapter()).setEnabled(false);
        assertEquals("false", call("isBtEnabled", null).toString());
    }

    @Test
    public void stopBluetoothDiscoveryCancelsOnlyWithTheScanPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Discovery is started while the permission is held and then the permission is denied. The
        // first call therefore runs without it: it still answers true, yet discovery keeps
        // running.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        adapter().startDiscovery();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("true", call("stopBluetoothDiscovery", null).toString());
        assertTrue(adapter().isDiscovering());

        // Granting BLUETOOTH_SCAN again lets the same call cancel discovery.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("true", call("stopBluetoothDiscovery", null).toString());
        assertFalse(adapter().isDiscovering());
    }
}
