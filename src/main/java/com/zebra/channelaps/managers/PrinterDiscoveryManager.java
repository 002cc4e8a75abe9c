/*
 * Starts printer discovery over Bluetooth, the network or an NFC tag, and streams results to a
 * Flutter EventChannel sink as maps, ending the stream when discovery finishes or fails.
 * startPrinterDiscovery must be called first. It stores the sink and context that the discovery
 * methods and their callbacks read, then picks a path from the connection string and, on Android
 * 12 and later, from the granted Bluetooth permissions. NFC discovery reports at most one printer
 * and prefers a network printer over a Bluetooth one. Network discovery keeps only printers that
 * report a Link OS version, and in NFC mode only the one whose hardware address appears in the NFC
 * data. NFCHelper's data is cleared when an NFC search ends or fails, and when a network search
 * fails or finds its NFC match.
 */
package com.zebra.channelaps.managers;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zebra.channelaps.nfc.NFCHelper;
import com.zebra.channelaps.utils.Log;
import com.zebra.channelaps.utils.Permissions;
import com.zebra.channelaps.utils.ZebraPrinterUtils;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import com.zebra.sdk.printer.discovery.UrlPrinterDiscoverer;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * Holds the sink and context from the latest startPrinterDiscovery call; each call replaces them.
 * discoveredPrinter is a field so the NFC callbacks can share one result until discoveryFinished
 * or discoveryError reports it; each NFC discovery starts without one.
 */
public class PrinterDiscoveryManager {
    /**
     * Read by every discovery callback, and each callback skips reporting when it is null.
     */
    private EventChannel.EventSink mEventSink;
    /**
     * Passed to BluetoothDiscoverer and UrlPrinterDiscoverer; the network path does not use it.
     */
    private Context mContext;
    private DiscoveredPrinter discoveredPrinter;

    /**
     * Check if the discovered printer reports a Link OS version
     *
     * @param discoveredPrinter the discovered printer
     * @return true if the printer reports a Link OS major version of 0 or higher, false otherwise
     */
    private boolean isLinkOsAndBasicPrinter(DiscoveredPrinter discoveredPrinter) {
        // Starts false, so a null map or any exception while reading or parsing the version gives
        // false.
        boolean isLinkOsPrinter = false;
        try {
            Map<String, String> discoveryDataMap = discoveredPrinter.getDiscoveryDataMap();
            if (discoveryDataMap != null) {
                Log.d("ZebraPrinterUtils", "isLinkOsAndBasicPrinter: " + discoveryDataMap);
                // -1 is the fallback when neither key is present; it parses cleanly but fails the
                // >= 0 test, so such printers are rejected.
                String linkOsMajorVersion = "-1";
                if (discoveryDataMap.containsKey("LINK_OS_MAJOR_VER"))
                    linkOsMajorVersion = discoveryDataMap.get("LINK_OS_MAJOR_VER");
                else if (discoveryDataMap.containsKey("CARD_LINK_OS_VER"))
                    linkOsMajorVersion = discoveryDataMap.get("CARD_LINK_OS_VER").split("\\.")[0];
                // For CARD_LINK_OS_VER only the text before the first dot is kept, so "3.2"
                // becomes "3", which parses to 3 and gives true; non-numeric text throws
                // NumberFormatException, which is caught below.
                int major = Integer.parseInt(linkOsMajorVersion);
                isLinkOsPrinter = major >= 0;
            }
        } catch (Exception ignored) {
        }
        return isLinkOsPrinter;
    }

    /**
     * Start the NFC discovery process
     */
    private void startNFCDiscovery() {
        // Sink calls in these callbacks are posted through this main-looper handler, since Flutter
        // event sinks are used on the main thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Reset so that a printer kept from an earlier NFC search is not reported again.
        discoveredPrinter = null;

        try {
            // The callbacks below only collect a printer; the single result is sent once discovery
            // finishes or errors.
            UrlPrinterDiscoverer.findPrinters(NFCHelper.getNfcData(), new DiscoveryHandler() {

                @Override
                public void foundPrinter(DiscoveredPrinter printer) {
                    // Return if the event sink is null
                    if (mEventSink == null) return;

                    Map<String, String> hashMap;
                    // A network printer always replaces the stored one, while a Bluetooth printer
                    // is kept only if none is stored. So if a Bluetooth printer is found and then
                    // a network printer, the network one is reported.
                    if (printer instanceof DiscoveredPrinterNetwork) {
                        hashMap = printer.getDiscoveryDataMap();
                        // Puts the SYSTEM_NAME value under FRIENDLY_NAME in the map returned by
                        // getDiscoveryDataMap.
                        hashMap.put("FRIENDLY_NAME", hashMap.get("SYSTEM_NAME"));
                        discoveredPrinter = printer;
                    } else if (printer instanceof DiscoveredPrinterBluetooth) {
                        // Only assign if it hasn't been set yet
                        if (discoveredPrinter == null) {
                            discoveredPrinter = printer;
                        }
                    }
                }

                @Override
                public void discoveryFinished() {
                    if (mEventSink != null) {
                        if (discoveredPrinter != null) {
                            // The type tag follows the stored printer's class. Both posts run on
                            // the main looper: the result first, and endOfStream about 300 ms
                            // later.
                            uiHandler.post(() -> mEventSink.success(ZebraPrinterUtils.convertDiscoveredPrinterToMap(discoveredPrinter, discoveredPrinter instanceof DiscoveredPrinterBluetooth ? "bluetooth" : "network")));
                            uiHandler.postDelayed(() -> mEventSink.endOfStream(), 300);
                        } else {
                            // With no printer found, the stream just ends without an error event.
                            uiHandler.post(() -> mEventSink.endOfStream());
                        }
                    }
                    // Ensure to clear NFC data
                    NFCHelper.clearNfcData();
                }

                @Override
                public void discoveryError(String message) {
                    if (mEventSink != null) {
                        // A printer collected before the error is still reported as a success, and
                        // the error message is not sent in that case.
                        if (discoveredPrinter != null) {
                            uiHandler.post(() -> mEventSink.success(ZebraPrinterUtils.convertDiscoveredPrinterToMap(discoveredPrinter, discoveredPrinter instanceof DiscoveredPrinterBluetooth ? "bluetooth" : "network")));
                            uiHandler.postDelayed(() -> mEventSink.endOfStream(), 300);
                        } else {
                            // The error and endOfStream run in one posted task, so the listener
                            // receives them in that order.
                            uiHandler.post(() -> {
                                mEventSink.error("BLUETOOTH_DISCOVERY_ERROR", message, null);
                                mEventSink.endOfStream();
                            });
                        }
                    }
                    // Ensure to clear NFC data
                    NFCHelper.clearNfcData();
                }
            }, mContext);
        } catch (DiscoveryException | SecurityException e) {
            if (mEventSink != null) {
                uiHandler.post(() -> {
                    mEventSink.error("BLUETOOTH_DISCOVERY_ERROR", e.getMessage(), null);
                    mEventSink.endOfStream();
                });
            } else {
                // With no sink, the failure is rethrown unchecked, and the throw skips the
                // clearNfcData call after this branch.
                throw new RuntimeException(e);
            }
            // Ensure to clear NFC data
            NFCHelper.clearNfcData();
        }
    }

    /**
     * Start the Bluetooth discovery process
     */
    public void startBluetoothDiscovery() {
        try {
            // These callbacks call the sink directly instead of posting through a main-looper
            // handler.
            BluetoothDiscoverer.findPrinters(mContext, new DiscoveryHandler() {
                @Override
                public void foundPrinter(final DiscoveredPrinter printer) {
                    // Return if the event sink is null
                    if (mEventSink == null) return;

                    // Every Bluetooth printer found is streamed at once with the type "bluetooth",
                    // with no Link OS filtering.
                    mEventSink.success(ZebraPrinterUtils.convertDiscoveredPrinterToMap(printer, "bluetooth"));
                }

                @Override
                public void discoveryFinished() {
                    if (mEventSink != null) {
                        mEventSink.endOfStream();
                    }
                }

                @Override
                public void discoveryError(String message) {
                    if (mEventSink != null) {
                        mEventSink.error("BLUETOOTH_DISCOVERY_ERROR", message, null);
                        mEventSink.endOfStream();
                    }
                }
            });
        } catch (ConnectionException e) {
            if (mEventSink != null) {
                mEventSink.error("BLUETOOTH_DISCOVERY_ERROR", e.getMessage(), null);
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Start the network discovery process
     *
     * @param connectionType the type of connection (network or nfc)
     */
    public void startNetworkDiscovery(String connectionType) {
        // A new main-looper handler is created for each call, and all sink calls on this path are
        // posted through it.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        try {
            NetworkDiscoverer.findPrinters(new DiscoveryHandler() {
                @Override
                public void foundPrinter(final DiscoveredPrinter printer) {
                    // Return if the event sink is null
                    if (mEventSink == null) return;

                    // Only printers that pass isLinkOsAndBasicPrinter are reported, in both
                    // network and NFC mode.
                    if (isLinkOsAndBasicPrinter(printer)) {
                        Map<String, String> hashMap = printer.getDiscoveryDataMap();
                        hashMap.put("FRIENDLY_NAME", hashMap.get("SYSTEM_NAME"));
                        // From startPrinterDiscovery, "nfc" arrives here only as the fallback when
                        // the Bluetooth permissions are missing.
                        if (connectionType.equals("nfc")) {
                            // Matches by hardware address with the colons removed and the letters
                            // lowercased, so AC:3F:A4:01:02:03 becomes ac3fa4010203, which must
                            // appear somewhere in the NFC data text.
                            if (NFCHelper.getNfcData() != null && !NFCHelper.getNfcData().isEmpty() && NFCHelper.getNfcData().contains(hashMap.get("HARDWARE_ADDRESS").replaceAll(":", "").toLowerCase())) {
                                uiHandler.post(() -> mEventSink.success(ZebraPrinterUtils.convertDiscoveredPrinterToMap(printer, "network")));
                                // Clearing the NFC data and ending the stream happen together in
                                // one task, 300 ms after the result is posted.
                                uiHandler.postDelayed(() -> {
                                    NFCHelper.clearNfcData();
                                    mEventSink.endOfStream();
                                }, 300);
                            }
                        } else {
                            // Plain network discovery streams every Link OS printer as it is
                            // found, and the stream ends only in discoveryFinished or on error.
                            uiHandler.post(() -> mEventSink.success(ZebraPrinterUtils.convertDiscoveredPrinterToMap(printer, "network")));
                        }
                    }
                }

                @Override
                public void discoveryFinished() {
                    if (mEventSink != null) {
                        // Normal completion only ends the stream; the NFC data is left as it is
                        // here.
                        uiHandler.post(() -> mEventSink.endOfStream());
                    }
                }

                @Override
                public void discoveryError(final String message) {
                    if (mEventSink != null) {
                        uiHandler.post(() -> {
                            mEventSink.error("NETWORK_DISCOVERY_ERROR", message, null);
                            mEventSink.endOfStream();
                        });
                    }
                    // Ensure to clear NFC data
                    NFCHelper.clearNfcData();
                }
            });
        } catch (DiscoveryException e) {
            if (mEventSink != null) {
                uiHandler.post(() -> {
                    mEventSink.error("NETWORK_DISCOVERY_ERROR", e.getMessage(), null);
                    mEventSink.endOfStream();
                });
            } else {
                throw new RuntimeException(e);
            }
            // Ensure to clear NFC data
            NFCHelper.clearNfcData();
        }
    }

    /**
     * Start the printer discovery process
     *
     * @param context    the context
     * @param eventSink  the event sink
     * @param connection the type of connection (bluetooth, network, or nfc)
     */
    public void startPrinterDiscovery(Context context, EventChannel.EventSink eventSink, String connection) {
        // Used only for the endOfStream posts in the refused-permission and unknown-connection
        // cases below.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Stored before dispatch because the discovery methods read these fields rather than
        // taking them as parameters.
        mEventSink = eventSink;
        mContext = context;
        // Switching on a null String throws NullPointerException, so connection must be non-null.
        switch (connection) {
            case "nfc":
                // SDK_INT above R means Android 12 or later, where BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT are runtime permissions; older versions go straight to NFC
                // discovery.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    // Without both permissions, NFC falls back to network discovery filtered by
                    // the hardware address in the NFC data.
                    if (Permissions.hasPermissions(mContext, Manifest.permission.BLUETOOTH_SCAN) &&
                            Permissions.hasPermissions(mContext, Manifest.permission.BLUETOOTH_CONNECT)) {
                        startNFCDiscovery();
                    } else {
                        // Look for Link Os Network printers only
                        startNetworkDiscovery(connection);
                    }

                } else {
                    startNFCDiscovery();
                }
                break;
            case "network":
                startNetworkDiscovery(connection);
                break;
            case "bluetooth":
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    // Bluetooth discovery also needs fine or coarse location here, and these
                    // checks go through ZebraPrinterUtils rather than Permissions.
                    if (ZebraPrinterUtils.hasPermissions(context, Manifest.permission.BLUETOOTH_SCAN) &&
                            ZebraPrinterUtils.hasPermissions(mContext, Manifest.permission.BLUETOOTH_CONNECT) &&
                            (ZebraPrinterUtils.hasPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    ZebraPrinterUtils.hasPermissions(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        startBluetoothDiscovery();
                    } else {
                        // Missing permissions end the stream with no printers and no error event.
                        uiHandler.post(() -> mEventSink.endOfStream());
                    }
                } else {
                    startBluetoothDiscovery();
                }
                break;
            default:
                // An unrecognised connection string ends the stream at once, with no error event.
                uiHandler.post(() -> mEventSink.endOfStream());
                break;
        }

    }
}
