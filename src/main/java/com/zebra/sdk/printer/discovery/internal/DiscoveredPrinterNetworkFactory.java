package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.printer.discovery.DiscoveryPacketDecodeException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes discovery packets.
 * <p>
 * The tree fixes no byte layout, so this project uses plain text: a packet is UTF-8, one
 * {@code KEY=VALUE} pair per line ({@code \n}, a trailing {@code \r} is dropped), the key being the
 * text before the first '='. The keys read by the SDK and the app are ADDRESS, PORT_NUMBER,
 * JSON_PORT_NUMBER, HARDWARE_ADDRESS ("AC:3F:A4:12:34:56"), SERIAL_NUMBER, SYSTEM_NAME,
 * FIRMWARE_VER, LINK_OS_MAJOR_VER, LINK_OS_MINOR_VER and optionally CARD_LINK_OS_VER. The same
 * bytes are the reply to a UDP discovery request and, Base64-encoded, the value of the
 * {@code ip.discovery_packet} setting.
 */
public class DiscoveredPrinterNetworkFactory {

    private DiscoveredPrinterNetworkFactory() {
    }

    /**
     * @param discoveryPacket the packet bytes
     * @return the printer the packet describes
     * @throws DiscoveryPacketDecodeException if the packet is empty, holds no pair or no ADDRESS
     */
    public static DiscoveredPrinterNetwork getDiscoveredPrinterNetwork(byte[] discoveryPacket) throws DiscoveryPacketDecodeException {
        Map<String, String> map = decode(discoveryPacket);
        String address = map.get("ADDRESS");
        if (address == null || address.isEmpty()) {
            throw new DiscoveryPacketDecodeException("Unable to parse the supplied discovery packet: it has no ADDRESS");
        }
        return new DiscoveredPrinterNetwork(map);
    }

    /**
     * @return true if the printer reports a Link-OS major version (LINK_OS_MAJOR_VER, or the part of
     *         CARD_LINK_OS_VER before the '.') that is a number of 0 or more
     */
    public static boolean isLinkOsPrinter(DiscoveredPrinter printer) {
        Map<String, String> map = printer.getDiscoveryDataMap();
        String major = null;
        if (map.containsKey("LINK_OS_MAJOR_VER")) {
            major = map.get("LINK_OS_MAJOR_VER");
        } else if (map.containsKey("CARD_LINK_OS_VER")) {
            major = map.get("CARD_LINK_OS_VER").split("\\.")[0];
        }
        try {
            return major != null && Integer.parseInt(major.trim()) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Turns the packet into its key/value map (ADDRESS may be missing).
     */
    static Map<String, String> decode(byte[] discoveryPacket) throws DiscoveryPacketDecodeException {
        if (discoveryPacket == null || discoveryPacket.length == 0) {
            throw new DiscoveryPacketDecodeException("Unable to parse the supplied discovery packet due to an invalid discovery packet length");
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String line : new String(discoveryPacket, StandardCharsets.UTF_8).split("\n")) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int equals = line.indexOf('=');
            if (equals > 0) {
                map.put(line.substring(0, equals).trim(), line.substring(equals + 1));
            }
        }
        if (map.isEmpty()) {
            throw new DiscoveryPacketDecodeException("Unable to parse the supplied discovery packet: it holds no KEY=VALUE pair");
        }
        return map;
    }
}
