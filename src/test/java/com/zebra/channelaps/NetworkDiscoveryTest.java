/*
 * Runs network discovery on the zebra_aps/callbacks stream against the loopback printer alone. It
 * checks that the printer is reported once, with its friendly name, raw port and Link-OS major
 * version. It then checks that the stream ends empty once the printer's appl.link_os_version is
 * "?".
 */
package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** A14: the zebra_aps/callbacks stream for network discovery, pointed at the printer stand-in. */
public class NetworkDiscoveryTest extends AppTestBase {
    private static final Map<String, String> NETWORK = Map.of("call", "startDiscovery", "type", "network");

    @Test
    public void linkOsPrintersAreReportedThenTheStreamEnds() {
        discoverOnlyTheStandIn();
        List<Object> events = listen("zebra_aps/callbacks", NETWORK);
        assertEquals(1, events.size());
        Map<?, ?> found = (Map<?, ?>) events.get(0);
        Map<?, ?> settings = (Map<?, ?>) found.get("settings");
        // Address, type, name, port and major version are joined into one string, so a failed
        // comparison shows all five values at once.
        assertEquals("127.0.0.1 network SIM24020001 " + printer.rawPort() + " 6",
                found.get("address") + " " + found.get("type") + " " + settings.get("FRIENDLY_NAME") + " "
                        + settings.get("PORT_NUMBER") + " " + settings.get("LINK_OS_MAJOR_VER"));

        printer.set("appl.link_os_version", "?");
        assertEquals(List.of(), listen("zebra_aps/callbacks", NETWORK));
    }
}
