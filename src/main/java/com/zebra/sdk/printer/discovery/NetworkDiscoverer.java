package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.printer.discovery.internal.NetworkDiscoveryEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds printers on the network with a UDP discovery request. Each search runs on a background
 * thread: the methods return at once and the handler is called from that thread. The targets, the
 * port and the wait come from settings (see NetworkDiscoveryEngine); by default findPrinters
 * broadcasts to 255.255.255.255 and subnetSearch to the subnet's broadcast address.
 */
public class NetworkDiscoverer {

    private static final Pattern SUBNET_RANGE = Pattern.compile("^\\s*(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}|\\*)\\s*$");

    private NetworkDiscoverer() {
    }

    /**
     * Searches the local network.
     *
     * @param discoveryHandler the receiver of the results
     * @throws DiscoveryException if the search cannot be started
     */
    public static void findPrinters(DiscoveryHandler discoveryHandler) throws DiscoveryException {
        NetworkDiscoveryEngine.start(NetworkDiscoveryEngine.BROADCAST_ADDRESS, false, discoveryHandler);
    }

    /**
     * Searches the /24 subnet of the given address, for example "192.168.1.20" or "192.168.1.*"
     * (both search 192.168.1.0 to 192.168.1.255 through its broadcast address 192.168.1.255).
     *
     * @param discoveryHandler the receiver of the results
     * @param subnetRange an address in the subnet
     * @throws DiscoveryException if the range is not understood or the search cannot be started
     */
    public static void subnetSearch(DiscoveryHandler discoveryHandler, String subnetRange) throws DiscoveryException {
        Matcher matcher = SUBNET_RANGE.matcher(subnetRange);
        if (!matcher.matches()) {
            throw new DiscoveryException("Invalid subnet range: " + subnetRange);
        }
        StringBuilder broadcast = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            int octet = Integer.parseInt(matcher.group(i));
            if (octet > 255) {
                throw new DiscoveryException("Invalid subnet range: " + subnetRange);
            }
            broadcast.append(octet).append('.');
        }
        broadcast.append("255");
        NetworkDiscoveryEngine.start(broadcast.toString(), false, discoveryHandler);
    }
}
