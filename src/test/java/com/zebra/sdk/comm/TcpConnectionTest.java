/*
 * Runs raw TCP, two-channel TCP and string-built connections against the printer that
 * StandInPrinterBase serves on HOST. The two-channel connection sends SGD traffic through the
 * printing port and JSON through the status port. It opens as long as either channel answers, but
 * writes need the printing channel. Port numbers that nothing listens on come from closedPort.
 */
package com.zebra.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Raw TCP, two-channel TCP and connections built from description strings, against the
 * printer stand-in on loopback.
 */
public class TcpConnectionTest extends StandInPrinterBase {

    @Test
    public void rawConnectionWritesAndReadsTheReply() {
        TcpConnection connection = new TcpConnection(HOST, printer.rawPort(), 2000, 100);
        connection.open();
        try {
            // The label is written before the getvar, so the read below returns only the getvar
            // reply, quotes included, while the label appears in printer.labels().
            connection.write("^XA^FDhello^FS^XZ".getBytes(StandardCharsets.US_ASCII));
            connection.write("! U1 getvar \"appl.name\"\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("\"V84.20.18Z\"", new String(connection.read(), StandardCharsets.UTF_8));
            assertEquals("^XA^FDhello^FS^XZ", printer.labels().get(0));
        } finally {
            connection.close();
        }
        assertFalse(connection.isConnected());
    }

    @Test
    public void twoChannelConnectionPrintsOnOneAndReadsJsonOnTheOther() {
        // The printing port comes first and the status port second.
        MultichannelTcpConnection connection = new MultichannelTcpConnection(HOST, printer.rawPort(), printer.statusPort(), 2000, 100);
        connection.open();
        try {
            assertEquals("SIM24020001", SGD.GET("device.unique_id", connection));
            // The "{}" prefix and the JsonValidator make the read end once the JSON object is
            // complete, giving {"media.speed":"4"}.
            byte[] reply = connection.getStatusChannel().sendAndWaitForValidResponse(
                    "{}{\"media.speed\":null}".getBytes(StandardCharsets.US_ASCII), 2000, 100, new JsonValidator());
            assertEquals("{\"media.speed\":\"4\"}", new String(reply, StandardCharsets.UTF_8));
        } finally {
            connection.close();
        }
        assertFalse(connection.isConnected());
    }

    @Test
    public void twoChannelConnectionOpensWhenOneChannelAnswers() throws IOException {
        int closedPort = closedPort();

        MultichannelTcpConnection printingOnly = new MultichannelTcpConnection(HOST, printer.rawPort(), closedPort, 2000, 100);
        // Opens even though the status port refuses; SGD still works over the printing channel.
        printingOnly.open();
        assertFalse(printingOnly.getStatusChannel().isConnected());
        assertEquals("V84.20.18Z", SGD.GET("appl.name", printingOnly));
        printingOnly.close();

        MultichannelTcpConnection statusOnly = new MultichannelTcpConnection(HOST, closedPort, printer.statusPort(), 2000, 100);
        // With only the status channel up, the connection reports connected but refuses writes.
        statusOnly.open();
        assertTrue(statusOnly.isConnected());
        try {
            statusOnly.write(new byte[] {'~'});
            fail("a write needs the printing channel");
        } catch (ConnectionException expected) {
            // only the status channel is open
        }
        statusOnly.close();

        try {
            // Fails only when both channels refuse.
            new MultichannelTcpConnection(HOST, closedPort, closedPort, 2000, 100).open();
            fail("neither channel answers");
        } catch (ConnectionException expected) {
            // could not open
        }
    }

    @Test
    public void connectionsAreBuiltFromDescriptionStrings() {
        // A "TCP:host:port" string yields a plain TcpConnection.
        Connection raw = ConnectionBuilderInternal.build("TCP:" + HOST + ":" + printer.rawPort());
        assertTrue(raw instanceof TcpConnection);
        raw.open();
        assertEquals("6.3", SGD.GET("appl.link_os_version", raw));
        raw.close();

        // The lowercase type is accepted, and toString gives the type back in upper case.
        Connection multi = ConnectionBuilderInternal.build("tcp_multi:" + HOST + ":" + printer.rawPort() + ":" + printer.statusPort());
        assertEquals("TCP_MULTI:" + HOST + ":" + printer.rawPort() + ":" + printer.statusPort(), multi.toString());
        multi.open();
        assertTrue(((MultichannelTcpConnection) multi).getStatusChannel().isConnected());
        multi.close();

        // With no port given, the status type uses 9200, and a bare host name becomes a
        // TcpConnection on 9100.
        TcpConnection status = (TcpConnection) ConnectionBuilderInternal.build("TCP_STATUS:" + HOST);
        assertTrue(status instanceof TcpStatusConnection);
        assertEquals("9200", status.getPortNumber());

        TcpConnection plain = (TcpConnection) ConnectionBuilderInternal.build("localhost");
        assertEquals("localhost", plain.getAddress());
        assertEquals("9100", plain.getPortNumber());

        try {
            // Three numbers after "TCP:" match no type, so build throws.
            ConnectionBuilderInternal.build("TCP:1:2:3");
            fail("not a connection string");
        } catch (ConnectionException expected) {
            // no type understands it
        }
    }

    /** @return a loopback port nothing listens on */
    static int closedPort() throws IOException {
        // Port 0 asks for any free port; the socket is closed again before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
