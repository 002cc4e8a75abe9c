/*
 * Drives SGD.GET, SET and DO over three connections to one PrinterStandIn. Over a raw
 * TcpConnection commands go as text and are logged in their ! U1 form. Over a TcpStatusConnection
 * they go as JSON. Over a plain TcpConnection on the status port no reply comes back. Values are
 * checked both through SGD and in the printer's own state.
 */
package com.zebra.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.TcpStatusConnection;

import org.junit.Test;

/**
 * SGD get, set and do against the printer stand-in.
 */
public class SGDTest extends StandInPrinterBase {

    @Test
    public void getSetAndDoReachThePrinter() {
        Connection connection = open();
        try {
            assertEquals("gap/notch", SGD.GET("ezpl.media_type", connection));

            SGD.SET("ezpl.media_type", "continuous", connection);
            assertEquals("continuous", SGD.GET("ezpl.media_type", connection));
            assertEquals("continuous", printer.get("ezpl.media_type"));

            // A do with an empty value returns an empty string; one with a value returns the
            // setting's new value.
            assertEquals("", SGD.DO("zpl.calibrate", "", connection));
            assertTrue(printer.commands().contains("! U1 do \"zpl.calibrate\" \"\""));
            assertEquals("5", SGD.DO("media.speed", "5", connection));
            assertEquals("5", printer.get("media.speed"));

            // An unknown setting reads as ?.
            assertEquals("?", SGD.GET("no.such.setting", connection));
        } finally {
            connection.close();
        }

        // The status channel speaks JSON only.
        Connection status = new TcpStatusConnection(HOST, printer.statusPort(), 2000, 100);
        status.open();
        try {
            SGD.SET("media.speed", "2", status);
            assertEquals("2", SGD.GET("media.speed", status));
            assertEquals("?", SGD.GET("no.such.setting", status));
            // On this channel a get is sent as the setting's name with a null value.
            assertTrue(printer.commands().contains("{}{\"media.speed\":null}"));
        } finally {
            status.close();
        }

        // The same port reached as a plain connection: SGD gets no reply there, which reads as "".
        Connection silent = new TcpConnection(HOST, printer.statusPort(), 300, 100);
        silent.open();
        assertEquals("", SGD.GET("appl.name", silent));
        silent.close();
    }
}
