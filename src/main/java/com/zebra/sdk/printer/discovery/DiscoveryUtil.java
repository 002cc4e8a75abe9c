package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.discovery.internal.DiscoveredPrinterNetworkFactory;
import com.zebra.sdk.util.internal.Base64;

import java.util.Map;

/**
 * A utility class for assisting in the discovery of printers.
 */
public class DiscoveryUtil {

    /**
     * Only static methods are offered, so instances are never created.
     */
    private DiscoveryUtil() {
        // Nothing to do.
    }

    /**
     * Retrieves the key-value pairs that make up the discovery packet.
     *
     * @param connection
     *            - The communication mechanism for the printer.
     * @return A set of name/value pairs which represent the discovery response
     *         data.
     * @throws ConnectionException
     *             Indicates there is a problem communicating with the printer
     *             in question.
     * @throws DiscoveryPacketDecodeException
     *             Indicates there is a problem parsing the discovery packet
     *             sent by the printer.
     */
    public static Map<String, String> getDiscoveryDataMap(Connection connection) throws ConnectionException,
            DiscoveryPacketDecodeException {
        // The packet is read from the printer as the SGD value "ip.discovery_packet". A null reply
        // is rejected by parseDiscoveryPacket.
        return parseDiscoveryPacket(SGD.GET("ip.discovery_packet", connection));
    }

    /**
     * Enables parsing of a discovery packet from a Base64 encoded string into a set
     * of key/value pairs. Anything from the first ':' on is ignored.
     *
     * @param discoPacket
     *            A Base64 encoded string.
     * @return A set of name/value pairs which represent the discovery response
     *         data.
     * @throws DiscoveryPacketDecodeException
     *             Indicates there is a problem parsing the discovery packet
     *             sent by the printer.
     */
    public static Map<String, String> parseDiscoveryPacket(String discoPacket)
            throws DiscoveryPacketDecodeException {
        // Only null is rejected here; an empty string goes on to the Base64 decode.
        if (discoPacket == null) {
            throw new DiscoveryPacketDecodeException("Unable to parse the supplied discovery packet due to an invalid discovery packet length");
        }

        // Only the text before the first ':' is decoded, e.g. "abc:def" decodes just "abc".
        // Without a ':', the whole string is decoded.
        DiscoveredPrinterNetwork discoPrinter = DiscoveredPrinterNetworkFactory.getDiscoveredPrinterNetwork(Base64.decode(discoPacket.contains(":") ? discoPacket.substring(0, discoPacket.indexOf(':')) : discoPacket));
        return discoPrinter.getDiscoveryDataMap();
    }
}
