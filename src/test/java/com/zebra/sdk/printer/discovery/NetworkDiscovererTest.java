package com.zebra.sdk.printer.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.util.internal.NetworkUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Network discovery pointed at the printer stand-in's discovery port, and discovery packet
 * parsing.
 */
public class NetworkDiscovererTest extends StandInPrinterBase {

    private final Properties savedProperties = (Properties) System.getProperties().clone();

    @Before
    public void pointDiscoveryAtThePrinter() {
        System.setProperty("discovery.targets", "127.0.0.1");
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "300");
    }

    @After
    public void restoreProperties() {
        System.setProperties(savedProperties);
    }

    /** Collects what a search reports. */
    private static final class Recorder implements DiscoveryHandler {
        final List<DiscoveredPrinter> found = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Stays null unless discoveryError is called; onePrinter requires it to be null.
         */
        String error;

        @Override
        public void foundPrinter(DiscoveredPrinter printer) {
            found.add(printer);
        }

        @Override
        public void discoveryFinished() {
            finished.countDown();
        }

        @Override
        public void discoveryError(String message) {
            error = message;
            finished.countDown();
        }

        /** Waits for the end and checks that the stand-in alone was reported. */
        Map<String, String> onePrinter() throws InterruptedException {
            // Five seconds leaves margin over the 300 ms discovery timeout; a search that never
            // ends fails here instead of hanging.
            assertTrue("discovery finished", finished.await(5, TimeUnit.SECONDS));
            assertEquals(null, error);
            assertEquals(1, found.size());
            return found.get(0).getDiscoveryDataMap();
        }
    }

    @Test
    public void findPrintersReportsThePrinterAndFinishes() throws Exception {
        Recorder recorder = new Recorder();
        NetworkDiscoverer.findPrinters(recorder);
        Map<String, String> map = recorder.onePrinter();
        assertEquals("127.0.0.1", map.get("ADDRESS"));
        // The printer advertises its raw port, and the connection opened below goes to it.
        assertEquals(String.valueOf(printer.rawPort()), map.get("PORT_NUMBER"));
        assertEquals("AC:3F:A4:12:34:56", map.get("HARDWARE_ADDRESS"));
        assertEquals("SIM24020001", map.get("SYSTEM_NAME"));
        assertEquals("6", map.get("LINK_OS_MAJOR_VER"));

        // The app connects to what discovery found.
        Connection connection = recorder.found.get(0).getConnection();
        // Discovery data yields a MultichannelTcpConnection, which is opened and queried like any
        // other Connection.
        assertTrue(connection instanceof MultichannelTcpConnection);
        connection.open();
        try {
            assertEquals("V84.20.18Z", SGD.GET("appl.name", connection));
        } finally {
            connection.close();
        }
    }

    @Test
    public void subnetAndSinglePrinterSearchesReportThePrinter() throws Exception {
        Recorder subnet = new Recorder();
        // A wildcard range is accepted; the one answer carries serial number SIM24020001, the same
        // value as SYSTEM_NAME above.
        NetworkDiscoverer.subnetSearch(subnet, "10.1.2.*");
        assertEquals("SIM24020001", subnet.onePrinter().get("SERIAL_NUMBER"));

        Recorder single = new Recorder();
        NetworkUtil.startSinglePrinterDiscovery("127.0.0.1", single);
        assertEquals("V84.20.18Z", single.onePrinter().get("FIRMWARE_VER"));

        try {
            // Three octets without a wildcard is not a range and throws DiscoveryException.
            NetworkDiscoverer.subnetSearch(new Recorder(), "10.1.2");
            fail("not a range");
        } catch (DiscoveryException expected) {
            // refused before sending
        }
    }

    @Test
    public void searchWithoutAnswerFinishesEmpty() throws Exception {
        // With the printer stopped nothing answers, yet the search still has to count the latch
        // down within the wait and report no printer.
        printer.stop();
        Recorder recorder = new Recorder();
        NetworkDiscoverer.findPrinters(recorder);
        assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
        assertTrue(recorder.found.isEmpty());
    }

    @Test
    public void discoveryPacketsAreParsed() throws Exception {
        // Read over a raw connection rather than by a search; JSON_PORT_NUMBER gives the status
        // port a client would open.
        Map<String, String> map = DiscoveryUtil.getDiscoveryDataMap(open());
        assertEquals(String.valueOf(printer.statusPort()), map.get("JSON_PORT_NUMBER"));
        assertEquals("3", map.get("LINK_OS_MINOR_VER"));

        // Lines may end in CRLF or LF, and only the first = splits a pair, so SYSTEM_NAME=a=b
        // gives a=b.
        String packet = base64("ADDRESS=10.0.0.7\r\nPORT_NUMBER=9100\nJSON_PORT_NUMBER=0\nSYSTEM_NAME=a=b\n");
        // Text after a colon following the Base64 part is ignored.
        map = DiscoveryUtil.parseDiscoveryPacket(packet + ":ignored");
        assertEquals("10.0.0.7", map.get("ADDRESS"));
        assertEquals("a=b", map.get("SYSTEM_NAME"));

        // Refused: empty input, text that is not Base64, decoded text with no key=value pairs, and
        // a packet whose only pair is PORT_NUMBER.
        for (String bad : new String[] {"", "%%%%", base64("no pairs here"), base64("PORT_NUMBER=9100\n")}) {
            try {
                DiscoveryUtil.parseDiscoveryPacket(bad);
                fail("accepted " + bad);
            } catch (DiscoveryPacketDecodeException expected) {
                // not a discovery packet
            }
        }
    }

    /**
     * Encodes the UTF-8 bytes of text as standard Base64.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
