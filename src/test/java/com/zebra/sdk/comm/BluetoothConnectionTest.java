/*
 * Checks the Bluetooth connection classes under Robolectric, where the BluetoothPrinters shadows
 * route a MAC registered with BluetoothPrinters.add to a PrinterStandIn. Each test must register
 * the printer before any connection opens. The adapter is switched on before every test and the
 * printer is stopped after it. Opens and closes go through withoutWaits so their sleeps end at
 * once.
 */
package com.zebra.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zebra.sdk.printer.SGD;

import host.device.BluetoothPrinters;
import host.printer.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The Bluetooth connections (insecure, secure, status channel, two channels) to a printer the host bridges to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothPrinters.ShadowAdapter.class, BluetoothPrinters.ShadowDevice.class, BluetoothPrinters.ShadowSocket.class})
public class BluetoothConnectionTest {
    // Colon form of the address; the expected connection names are built from it even when a
    // connection was given the bare hex form.
    private static final String MAC = "AC:3F:A4:01:02:03";
    private final PrinterStandIn printer = new PrinterStandIn();

    // Empty, and declared throwing so that a checked exception from the printer field's
    // initializer is allowed.
    public BluetoothConnectionTest() throws Exception {
    }

    @Before
    public void radioOn() {
        // Runs before every test, so each one starts with the shadowed default adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopPrinter() {
        printer.stop();
    }

    /** Runs a step without the documented waits of a Bluetooth open and close: Sleeper ends a sleep at an interrupt. */
    public static void withoutWaits(Runnable step) {
        // Sets the interrupt flag before the step, so each sleep inside it returns at once.
        Thread.currentThread().interrupt();
        try {
            step.run();
        } finally {
            // Clears the flag even when the step throws, so no pending interrupt reaches the
            // assertions or the next test.
            Thread.interrupted();
        }
    }

    @Test
    public void sgdOverEveryKindOfBluetoothConnection() {
        // The last argument is true here; the second test passes false and the secure connection
        // is then refused.
        BluetoothPrinters.add(MAC, "Desk printer", printer, true);
        printer.set("device.friendly_name", "Desk");
        // The insecure connection is given the address as twelve lowercase hex digits, yet its
        // name below still uses the colon form.
        for (Connection connection : List.of(new BluetoothConnectionInsecure("ac3fa4010203"), new BluetoothConnection(MAC, 5000, 50),
                new BluetoothStatusConnection(MAC, 5000, 50), new MultichannelBluetoothConnection(MAC, 5000, 50))) {
            withoutWaits(connection::open);
            assertEquals(connection.toString(), "Desk", SGD.GET("device.friendly_name", connection));
            assertEquals(MAC + ":Desk printer", connection.getSimpleConnectionName());
            withoutWaits(connection::close);
            // Once closed, the name keeps only the address and the trailing colon; the friendly
            // name is gone.
            assertEquals(MAC + ":", connection.getSimpleConnectionName());
        }
    }

    @Test
    public void aSecureLinkNeedsABondAndNoLinkReachesAPrinterThatIsOff() {
        BluetoothPrinters.add(MAC, "Desk printer", printer, false);
        Connection insecure = new BluetoothConnectionInsecure(MAC);
        withoutWaits(insecure::open);
        assertTrue(insecure.isConnected());
        withoutWaits(insecure::close);
        String refused = assertThrows(ConnectionException.class, () -> new BluetoothConnection(MAC).open()).getMessage();
        assertTrue(refused, refused.startsWith("Could not connect to device: read failed"));

        // Registering the address again with a null printer leaves nothing to answer, so even the
        // two-channel open fails.
        BluetoothPrinters.add(MAC, "Desk printer", null, true);
        Connection twoChannels = new MultichannelBluetoothConnection(MAC);
        assertEquals("Could not open connection", assertThrows(ConnectionException.class, () -> withoutWaits(twoChannels::open)).getMessage());
    }
}
