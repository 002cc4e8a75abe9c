package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.DiscoveryPacketDecodeException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The UDP search behind NetworkDiscoverer and NetworkUtil.
 * <p>
 * Protocol (chosen by this project, the tree fixes none): the request is one datagram holding the
 * ASCII bytes {@link #DISCOVERY_REQUEST} sent to the discovery port of each target; a printer
 * answers with one datagram holding its discovery packet (see DiscoveredPrinterNetworkFactory).
 * Replies are collected until the wait is over.
 * <p>
 * Settings, read from system properties at each call: {@value #TARGETS_PROPERTY} (comma-separated
 * hosts; when set, every search sends only there instead of to its own default target),
 * {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}) and {@value #TIMEOUT_PROPERTY} (how long
 * to collect replies, in ms; default {@value #DEFAULT_TIMEOUT_MS}).
 */
public class NetworkDiscoveryEngine {

    /** System property naming the hosts every search sends to. */
    public static final String TARGETS_PROPERTY = "discovery.targets";
    /** System property holding the UDP port printers listen on for discovery requests. */
    public static final String PORT_PROPERTY = "discovery.port";
    /** System property holding how long to collect replies, in ms. */
    public static final String TIMEOUT_PROPERTY = "discovery.timeoutMs";

    /** The default discovery port. */
    public static final int DEFAULT_PORT = 4201;
    /** The default time to collect replies, in ms. */
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    /** The target of a search of the local network. */
    public static final String BROADCAST_ADDRESS = "255.255.255.255";
    /** The request datagram's content. */
    public static final String DISCOVERY_REQUEST = "ZDISCOVER\n";

    private static final int MAX_PACKET_SIZE = 65535;

    private NetworkDiscoveryEngine() {
    }

    /**
     * Starts a search on a background thread and returns at once. The handler hears of each
     * printer once (from that thread), then discoveryFinished, or discoveryError if the network
     * fails.
     *
     * @param defaultTarget where to send the request unless {@value #TARGETS_PROPERTY} is set
     * @param firstReplyOnly true to stop at the first printer found
     * @param handler the receiver of the results
     * @throws DiscoveryException if a setting is invalid or no socket can be opened
     */
    public static void start(String defaultTarget, final boolean firstReplyOnly, final DiscoveryHandler handler) throws DiscoveryException {
        final List<String> targets = new ArrayList<String>();
        String targetsSetting = System.getProperty(TARGETS_PROPERTY);
        if (targetsSetting != null && !targetsSetting.trim().isEmpty()) {
            for (String target : targetsSetting.split(",")) {
                if (!target.trim().isEmpty()) {
                    targets.add(target.trim());
                }
            }
        } else {
            targets.add(defaultTarget);
        }
        final int port = intSetting(PORT_PROPERTY, DEFAULT_PORT);
        final int timeout = intSetting(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT_MS);

        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            throw new DiscoveryException("Unable to open a socket for discovery: " + e.getLocalizedMessage());
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    search(socket, targets, port, timeout, firstReplyOnly, handler);
                } catch (IOException e) {
                    handler.discoveryError("Discovery failed: " + e.getLocalizedMessage());
                    return;
                } finally {
                    socket.close();
                }
                handler.discoveryFinished();
            }
        }, "NetworkDiscovery");
        thread.setDaemon(true);
        thread.start();
    }

    private static void search(DatagramSocket socket, List<String> targets, int port, int timeout, boolean firstReplyOnly, DiscoveryHandler handler) throws IOException {
        byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.US_ASCII);
        for (String target : targets) {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(target), port));
        }

        Set<DiscoveredPrinter> reported = new HashSet<DiscoveredPrinter>();
        byte[] buffer = new byte[MAX_PACKET_SIZE];
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            socket.setSoTimeout((int) left);
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(reply);
            } catch (SocketTimeoutException e) {
                return;
            }
            DiscoveredPrinterNetwork printer = toPrinter(reply);
            if (printer != null && reported.add(printer)) {
                handler.foundPrinter(printer);
                if (firstReplyOnly) {
                    return;
                }
            }
        }
    }

    /**
     * @return the printer a reply describes (ADDRESS defaults to the sender's address), or null if
     *         the reply is not a discovery packet
     */
    private static DiscoveredPrinterNetwork toPrinter(DatagramPacket reply) {
        byte[] packet = new byte[reply.getLength()];
        System.arraycopy(reply.getData(), reply.getOffset(), packet, 0, reply.getLength());
        try {
            Map<String, String> map = DiscoveredPrinterNetworkFactory.decode(packet);
            String address = map.get("ADDRESS");
            if (address == null || address.isEmpty()) {
                map.put("ADDRESS", reply.getAddress().getHostAddress());
            }
            return new DiscoveredPrinterNetwork(map);
        } catch (DiscoveryPacketDecodeException e) {
            return null;
        }
    }

    private static int intSetting(String name, int defaultValue) throws DiscoveryException {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new DiscoveryException("Invalid value for " + name + ": " + value);
        }
    }
}
