package com.zebra.sdk.util.internal;

import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.internal.NetworkDiscoveryEngine;

/**
 * Network helpers.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Sends the UDP discovery request to one printer (or to the discovery.targets setting when it
     * is set) on a background thread and returns at once. The handler gets foundPrinter for the
     * first reply, then discoveryFinished; with no reply within the discovery wait, only
     * discoveryFinished.
     *
     * @param address the printer's IP address or host name
     * @param handler the receiver of the result
     * @throws DiscoveryException if the search cannot be started
     */
    public static void startSinglePrinterDiscovery(String address, DiscoveryHandler handler) throws DiscoveryException {
        NetworkDiscoveryEngine.start(address, true, handler);
    }
}
