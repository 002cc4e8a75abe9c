package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zebra.sdk.comm.internal.BluetoothHelper;

import java.util.Locale;

/**
 * Finds the printer named by the link of a printer's NFC tag, for example
 * "http://www.zebra.com/apps/r/nfc?mB=ac3fa4010203&...". The Bluetooth address
 * after "mB=" (up to the next '&') is reported as a Bluetooth printer at once; then a network
 * discovery reports every network printer whose HARDWARE_ADDRESS, without colons and in lower
 * case, appears in the link. discoveryFinished (or discoveryError) comes when that search ends, on
 * the network discovery's thread.
 */
public class UrlPrinterDiscoverer {

    private static final String NFC_LINK = "zebra.com/apps/r/nfc?";
    private static final String BLUETOOTH_PARAMETER = "mB=";

    private UrlPrinterDiscoverer() {
    }

    /**
     * @param url the tag's link (it may start with the NDEF URI prefix byte)
     * @param discoveryHandler the receiver of the results
     * @param context a context, used to read the Bluetooth printer's name
     * @throws DiscoveryException if the text is not a printer link or the network search cannot start
     */
    public static void findPrinters(final String url, final DiscoveryHandler discoveryHandler, Context context) throws DiscoveryException {
        if (url == null || !url.contains(NFC_LINK)) {
            throw new DiscoveryException("The supplied data is not a printer link: " + url);
        }

        int parameter = url.indexOf(BLUETOOTH_PARAMETER);
        if (parameter >= 0) {
            int start = parameter + BLUETOOTH_PARAMETER.length();
            int end = url.indexOf('&', start);
            String macAddress = BluetoothHelper.formatMacAddress(end < 0 ? url.substring(start) : url.substring(start, end));
            discoveryHandler.foundPrinter(new DiscoveredPrinterBluetooth(macAddress, getBluetoothName(context, macAddress)));
        }

        final String lowerCaseUrl = url.toLowerCase(Locale.US);
        NetworkDiscoverer.findPrinters(new DiscoveryHandler() {
            @Override
            public void foundPrinter(DiscoveredPrinter printer) {
                String hardwareAddress = printer.getDiscoveryDataMap().get("HARDWARE_ADDRESS");
                if (hardwareAddress != null && !hardwareAddress.isEmpty()
                        && lowerCaseUrl.contains(hardwareAddress.replaceAll(":", "").toLowerCase(Locale.US))) {
                    discoveryHandler.foundPrinter(printer);
                }
            }

            @Override
            public void discoveryFinished() {
                discoveryHandler.discoveryFinished();
            }

            @Override
            public void discoveryError(String message) {
                discoveryHandler.discoveryError(message);
            }
        });
    }

    /**
     * @return the name the radio knows for the device, or "" when it knows none
     */
    private static String getBluetoothName(Context context, String macAddress) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return "";
        }
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        String name = device.getName();
        return name != null ? name : "";
    }
}
