package com.zebra.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;

import org.junit.Test;

/**
 * Language detection, Link-OS printer creation and ~HS and CPCL status through
 * ZebraPrinterFactory, against the printer stand-in.
 */
public class PrinterFactoryAndStatusTest extends StandInPrinterBase {

    @Test
    public void zplPrinterIsDetectedAndMadeLinkOs() throws Exception {
        ZebraPrinter zebra = ZebraPrinterFactory.getInstance(open());
        assertEquals(PrinterLanguage.ZPL, zebra.getPrinterControlLanguage());

        ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.createLinkOsPrinter(zebra);
        assertEquals(PrinterLanguage.ZPL, linkOs.getPrinterControlLanguage());
        assertEquals(6, linkOs.getLinkOsInformation().getMajor());
        assertEquals(3, linkOs.getLinkOsInformation().getMinor());
    }

    @Test
    public void cpclLinePrintAndOlderPrinters() throws Exception {
        // An appl.name of this form makes the factory report CPCL.
        printer.set("appl.name", "CPCL 2.10");
        ZebraPrinter cpcl = ZebraPrinterFactory.getInstance(open());
        assertEquals(PrinterLanguage.CPCL, cpcl.getPrinterControlLanguage());
        // A CPCL printer yields null rather than an exception.
        assertNull(ZebraPrinterFactory.createLinkOsPrinter(cpcl));

        printer.set("device.languages", "line_print");
        // device.languages set to line_print wins over the CPCL appl.name still in place.
        assertEquals(PrinterLanguage.LINE_PRINT, ZebraPrinterFactory.getLinkOsPrinter(connection).getPrinterControlLanguage());

        printer.set("appl.link_os_version", "?");
        // An unparseable Link-OS version makes getLinkOsPrinter return null.
        assertNull(ZebraPrinterFactory.getLinkOsPrinter(connection));
    }

    @Test
    public void languageCannotBeFound() {
        // The connection is never opened, so the call fails with ConnectionException before any
        // language is looked at.
        assertThrows(ConnectionException.class, () -> ZebraPrinterFactory.getInstance(new TcpConnection(HOST, printer.rawPort())));
        printer.set("appl.name", "");
        // An empty appl.name leaves nothing to detect the language from.
        assertThrows(ZebraPrinterLanguageUnknownException.class, () -> ZebraPrinterFactory.getInstance(open()));
    }

    @Test
    public void zplStatusComesFromHostStatusLines() throws Exception {
        printer.set("media.status", "out");
        printer.set("device.pause", "on");
        PrinterStatus status = ZebraPrinterFactory.getInstance(open()).getCurrentStatus();
        assertTrue(status.isPaperOut);
        assertTrue(status.isPaused);
        assertFalse(status.isHeadOpen);
        assertEquals(1218, status.labelLengthInDots);
        assertTrue(printer.commands().contains("~HS"));
    }

    @Test
    public void cpclStatusIsOneByte() throws Exception {
        printer.set("appl.name", "CPCL 2.10");
        printer.set("head.latch", "open");
        PrinterStatus status = ZebraPrinterFactory.getInstance(open()).getCurrentStatus();
        // For CPCL the status is read from a single reply byte.
        assertTrue(status.isHeadOpen);
        assertFalse(status.isPaperOut);

        // A ZPL printer does not answer ESC h.
        printer.set("appl.name", "V84.20.18Z");
        // With CPCL forced on a printer answering as ZPL, no reply comes to ESC h and status fails
        // with ConnectionException.
        assertThrows(ConnectionException.class, () -> ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection).getCurrentStatus());
    }
}
