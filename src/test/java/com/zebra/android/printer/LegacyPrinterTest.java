/*
 * Each test opens an adapter over a TCP connection to the printer and gets a legacy ZebraPrinter
 * from the factory, which either queries the language or is told it. Settings written with
 * printer.set decide what the factory and the status calls see. received(), printer.commands() and
 * printer.labels() record what reached the printer. The assertions therefore cover both the values
 * read back and the exact command strings sent.
 */
package com.zebra.android.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zebra.android.comm.ZebraPrinterConnectionA;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.StandInPrinterBase;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The legacy API (factory, printer facade, status, tools, smartcard reader, connection
 * adapter) as a program uses it, on a connection adapter over TCP to the printer stand-in.
 */
public class LegacyPrinterTest extends StandInPrinterBase {

    /** A program's adapter over a new-style TCP connection to the stand-in, not opened yet. */
    private ZebraPrinterConnectionA adapter(int port) {
        // Each call replaces the shared connection field, so later uses of connection and its
        // timeouts refer to the most recent adapter.
        connection = new TcpConnection(HOST, port, 2000, 100);
        return new ZebraPrinterConnectionA(connection) {
        };
    }

    private ZebraPrinterConnectionA opened() throws ZebraPrinterConnectionException {
        ZebraPrinterConnectionA conn = adapter(printer.rawPort());
        conn.open();
        return conn;
    }

    @Test
    public void zplPrinterStatusAndTools() throws Exception {
        printer.set("media.status", "out");
        printer.set("device.pause", "on");
        // No language is given here, so the factory decides from the printer's reply, which gives
        // ZPL.
        ZebraPrinter zebra = ZebraPrinterFactory.getInstance(opened());
        assertEquals(PrinterLanguage.ZPL, zebra.getPrinterControlLanguage());
        assertNull(zebra.getSmartcardReader());
        assertNull(zebra.getMagCardReader());
        // The legacy printer wraps a new-style printer on the very connection the adapter was
        // built over.
        assertEquals(connection, zebra.getConvertedNewPrinter().getConnection());

        PrinterStatus status = zebra.getCurrentStatus();
        assertTrue(status.isPaperOut);
        assertTrue(status.isPaused);
        assertFalse(status.isHeadOpen);
        assertEquals(1218, status.labelLengthInDots);

        ToolsUtil tools = zebra.getToolsUtil();
        tools.calibrate();
        tools.printConfigurationLabel();
        tools.restoreDefaults();
        tools.sendCommand("^XA^FDlegacy^FS^XZ");
        // ~JC, ~WC and ^XA^JUF^XZ match the calibrate, configuration label and restore defaults
        // strings in ZPLUtilities; ~HS must also be among the commands received.
        assertTrue(received().containsAll(Arrays.asList("~HS", "~JC", "~WC", "^XA^JUF^XZ")));
        // A command passed to sendCommand that is a whole ^XA...^XZ format must be recorded among
        // the printed labels.
        assertTrue(printer.labels().contains("^XA^FDlegacy^FS^XZ"));
        tools.reset();
        // Reset is checked by polling with eventually, since the printer may record ~JR only after
        // reset returns.
        assertTrue(eventually(() -> printer.commands().contains("~JR")));
    }

    @Test
    public void cpclPrinterStatusAndSmartcard() throws Exception {
        // An appl.name that starts with CPCL makes the factory choose CPCL, and that language
        // gives a smartcard reader and a mag card reader.
        printer.set("appl.name", "CPCL 2.10");
        printer.set("head.latch", "open");
        ZebraPrinter cpcl = ZebraPrinterFactory.getInstance(opened());
        assertEquals(PrinterLanguage.CPCL, cpcl.getPrinterControlLanguage());
        assertTrue(cpcl.getCurrentStatus().isHeadOpen);
        assertNotNull(cpcl.getMagCardReader());

        SmartcardReader reader = cpcl.getSmartcardReader();
        // The ATR and the command reply come back as ASCII hex text, so they are compared as
        // strings.
        assertEquals("3B 02 14 50", new String(reader.getATR(), StandardCharsets.US_ASCII));
        assertEquals("90 00", new String(reader.doCommand("00A40400"), StandardCharsets.US_ASCII));
        reader.close();
        // Each smartcard call goes out as an SGD do or setvar line; an empty quoted value is sent
        // when the call has no argument.
        assertTrue(received().containsAll(Arrays.asList("! U1 do \"smartcard.atr\" \"\"",
                "! U1 do \"smartcard.command\" \"00A40400\"", "! U1 setvar \"smartcard.close\" \"\"")));
    }

    @Test
    public void languageGivenOrMatchedByPrefix() throws Exception {
        ZebraPrinterConnectionA conn = opened();
        // Given: CPCL is taken as it is, without a query; anything else is ZPL.
        assertNotNull(ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, conn).getSmartcardReader());
        // An empty command log shows that a given CPCL language skips the query.
        assertTrue(printer.commands().isEmpty());
        assertEquals(PrinterLanguage.ZPL, ZebraPrinterFactory.getInstance((PrinterLanguage) null, conn).getPrinterControlLanguage());
        // Matched: an appl.name starting with a given prefix is CPCL.
        assertEquals(PrinterLanguage.CPCL, ZebraPrinterFactory.getInstance(new String[] {"V84"}, conn).getPrinterControlLanguage());
        assertEquals(PrinterLanguage.ZPL, ZebraPrinterFactory.getInstance(new String[] {"CPCL"}, conn).getPrinterControlLanguage());
    }

    @Test
    public void failuresBecomeLegacyExceptions() throws Exception {
        int refused;
        // Binding to port 0 takes a free port and closing the socket frees it again, so connecting
        // there is refused and must surface as ZebraPrinterConnectionException.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        assertThrows(ZebraPrinterConnectionException.class, () -> adapter(refused).open());

        ZebraPrinterConnectionA conn = adapter(printer.rawPort());
        // A short read timeout keeps the factory's failing query on the unopened adapter from
        // waiting long.
        connection.setMaxTimeoutForRead(300);
        assertThrows(ZebraPrinterConnectionException.class, () -> conn.write(new byte[] {'~'}));
        assertThrows(ZebraPrinterConnectionException.class, () -> ZebraPrinterFactory.getInstance(conn));

        conn.open();
        // An empty appl.name matches neither language, so the factory throws
        // ZebraPrinterLanguageUnknownException.
        printer.set("appl.name", "");
        assertThrows(ZebraPrinterLanguageUnknownException.class, () -> ZebraPrinterFactory.getInstance(conn));
        // A ZPL printer does not answer the CPCL status query.
        assertThrows(ZebraPrinterConnectionException.class, () -> ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, conn).getCurrentStatus());
        conn.close();
        // A read after close also fails with the legacy exception type.
        assertThrows(ZebraPrinterConnectionException.class, () -> conn.read());
    }
}
