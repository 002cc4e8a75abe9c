package com.zebra.sdk.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of ConnectionA that every job's reply rests on: read timeouts, terminators,
 * validators, chunked writes and the errors of a connection that is refused or not open.
 */
public class ConnectionATest extends StandInPrinterBase {

    private static final String GET_NAME = "! U1 getvar \"appl.name\"\r\n";

    @Before
    public void openConnection() {
        open();
    }

    @Test
    public void terminatorEndsTheReplyEarly() {
        long start = System.currentTimeMillis();
        String reply = text(connection.sendAndWaitForResponse(bytes("~HS"), 3000, 3000, "\0"));
        assertTrue("returned at the terminator", System.currentTimeMillis() - start < 1500);
        assertTrue(reply.startsWith("\u0002030,0,0,1218,") && reply.endsWith("\u0003\r\n\0"));

        // A terminator that never comes: the quiet time ends the reply.
        start = System.currentTimeMillis();
        assertEquals("\"V84.20.18Z\"", text(connection.sendAndWaitForResponse(bytes(GET_NAME), 3000, 200, "END")));
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void silencesBoundTheRead() {
        long start = System.currentTimeMillis();
        byte[] reply = connection.sendAndWaitForResponse(bytes("! U1 setvar \"media.speed\" \"3\"\r\n"), 300, 100, null);
        long took = System.currentTimeMillis() - start;
        assertEquals(0, reply.length);
        assertTrue("waited " + took, took >= 300 && took < 1500);
        connection.setMaxTimeoutForRead(300);
        assertNull(connection.read());

        connection.write(bytes(GET_NAME));
        connection.waitForData(2000);
        assertTrue(connection.bytesAvailable() > 0);
        assertEquals('"', connection.readChar());
        assertArrayEquals(bytes("V84"), connection.read(3));
        assertEquals(".20.18Z\"", text(connection.read()));
        assertEquals(-1, connection.readChar());
    }

    @Test
    public void validatorDecidesWhenTheReplyIsComplete() {
        String json = text(connection.sendAndWaitForValidResponse(bytes("{}{\"appl.name\":null}"), 2000, 2000, new JsonValidator()));
        assertEquals("{\"appl.name\":\"V84.20.18Z\"}", json);

        assertEquals("\"V84.20.18Z\"", text(connection.sendAndWaitForValidResponse(bytes(GET_NAME), 2000, 100, null)));

        try {
            connection.sendAndWaitForValidResponse(bytes(GET_NAME), 300, 100, response -> false);
            fail("the reply never satisfies the validator");
        } catch (ConnectionException expected) {
            // incomplete reply
        }
    }

    @Test
    public void refusedOrClosedConnectionsThrow() throws Exception {
        TcpConnection refused = new TcpConnection(HOST, TcpConnectionTest.closedPort(), 500, 100);
        try {
            refused.open();
            fail("nothing listens");
        } catch (ConnectionException expected) {
            assertFalse(refused.isConnected());
        }
        try {
            refused.write(bytes(GET_NAME));
            fail("not open");
        } catch (ConnectionException expected) {
            // write needs an open connection
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
