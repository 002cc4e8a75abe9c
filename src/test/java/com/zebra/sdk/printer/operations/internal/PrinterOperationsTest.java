/*
 * Checks what a Link-OS printer's operations send, using the PrinterStandIn's log of received
 * commands and its settings. Over a raw connection in ZPL mode each tool goes as a JSON set or do:
 * {} followed by one name and value. With device.languages set to line_print the same operations
 * go as ! U1 SGD lines, and some are refused. Commands written with no reply to wait for are
 * checked through assertReceived, which polls for up to 2 s; values the SDK reads back are checked
 * at once.
 */
package com.zebra.sdk.printer.operations.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpStatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.printer.StorageInfo;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.settings.SettingsException;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The printer operations of a Link-OS printer against the printer stand-in: what the printer
 * receives over JSON, and over SGD when a printing channel is in line print mode.
 */
public class PrinterOperationsTest extends StandInPrinterBase {

    /** Waits for a command that was written without waiting for a reply. */
    private void assertReceived(String command) throws InterruptedException {
        // The log is part of the failure message, so a mismatch shows what did arrive.
        assertTrue(command + " in " + printer.commands(), eventually(() -> printer.commands().contains(command)));
    }

    @Test
    public void toolsSendTheirCommands() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        assertEquals(PrinterLanguage.ZPL, linkOs.getPrinterControlLanguage());
        linkOs.calibrate();
        linkOs.printConfigurationLabel();
        linkOs.printNetworkConfigurationLabel();
        linkOs.printDirectoryLabel();
        linkOs.restoreNetworkDefaults();
        linkOs.setSetting("media.speed", "6");
        // Read straight after the call, with no polling.
        assertEquals("6", printer.get("media.speed"));
        linkOs.restoreDefaults();
        // restoreDefaults brings media.speed back to 4, the value this printer also reports in
        // lineModeUsesSgd.
        assertEquals("4", printer.get("media.speed"));

        assertReceived("{}{\"zpl.calibrate\":\"\"}");
        assertReceived("{}{\"device.print_out_report\":\"settings\"}");
        assertReceived("{}{\"device.print_out_report\":\"network\"}");
        assertReceived("{}{\"device.restore_defaults\":\"ip\"}");
        assertReceived("{}{\"device.restore_defaults\":\"all\"}");
        // printDirectoryLabel is the one call here that sends ZPL. By now commands written after
        // it on the same connection have arrived, so its label is already in labels().
        assertEquals(Collections.singletonList("^XA^WD*:*.*^XZ"), printer.labels());

        linkOs.resetNetwork();
        assertReceived("{}{\"ip.restart\":\"\"}");
        // After ip.restart the printer is out for the 200 ms reset time the base class sets, so
        // the old connection is closed and a new one opened after a wait.
        connection.close();
        Thread.sleep(500); // the network is back after the stand-in's 200 ms
        // linkOs() opens a new raw connection and stores it in connection, so @After closes this
        // one.
        linkOs().reset();
        assertReceived("{}{\"device.reset\":\"\"}");
    }

    @Test
    public void hostStatusComesFromTheStatusChannel() throws Exception {
        MultichannelTcpConnection twoChannels = new MultichannelTcpConnection(HOST, printer.rawPort(), printer.statusPort());
        twoChannels.open();
        try {
            ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.getLinkOsPrinter(twoChannels);
            PrinterStatus status = linkOs.getCurrentStatus();
            assertFalse(status.isPaperOut);
            assertFalse(status.isHeadOpen);
            // 1218 dots is the label length the printer reports before any change.
            assertEquals(1218, status.labelLengthInDots);

            // Changed on the printer between two status reads, so the second read must fetch fresh
            // values rather than reuse the first.
            printer.set("media.status", "out");
            printer.set("head.latch", "open");
            status = linkOs.getCurrentStatus();
            assertTrue(status.isPaperOut);
            assertTrue(status.isHeadOpen);
            assertFalse(status.isPaused);
            // The status was asked for as a JSON get of device.host_status.
            assertTrue(printer.commands().contains("{}{\"device.host_status\":null}"));
        } finally {
            twoChannels.close();
        }
    }

    @Test
    public void setClock() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        // A two-digit year gets 20 in front: 60 becomes 2060, and below, 30 becomes 2030.
        linkOs.setClock("03-15-60 10:20:30");
        assertEquals("03-15-2060", printer.get("rtc.date"));
        assertEquals("10:20:30", printer.get("rtc.time"));
        // A time alone leaves the date as it was.
        linkOs.setClock("23:05:00");
        assertEquals("03-15-2060", printer.get("rtc.date"));
        assertEquals("23:05:00", printer.get("rtc.time"));
        connection.close();
        // setConnection moves the same printer object to a new connection, and the clock can still
        // be set after the swap.
        linkOs.setConnection(open());
        linkOs.setClock("01-02-30");
        assertEquals("01-02-2030", printer.get("rtc.date"));

        // Counting commands before the bad call shows the date is rejected before anything is
        // written.
        int sent = printer.commands().size();
        try {
            // The dates above put the month first, and 13 is not a month.
            linkOs.setClock("13-45-24");
            fail("a bad date was accepted");
        } catch (ZebraIllegalArgumentException expected) {
            assertEquals(sent, printer.commands().size());
        }
    }

    /** Listing objects with their properties is PrinterFilesTest's; here the drives and the rules of old firmware. */
    @Test
    public void storageInfoAndOldFirmwareOverAStatusChannel() throws Exception {
        List<StorageInfo> drives = linkOs().getStorageInfo();
        assertEquals(2, drives.size());
        assertEquals('R', drives.get(0).driveLetter);
        assertFalse(drives.get(0).isPersistent);
        assertEquals('E', drives.get(1).driveLetter);
        assertTrue(drives.get(1).isPersistent);
        // 67108864 bytes is 64 x 1024 x 1024, so 64 MiB free on E.
        assertEquals(67108864L, drives.get(1).bytesAvailable);

        // Before Link-OS 2.5 neither works over a status channel.
        connection.close();
        // Assigned to the base class's field so that @After closes this connection too.
        connection = new TcpStatusConnection(HOST, printer.statusPort());
        connection.open();
        // The printer object is built as Link-OS 2.4, below 2.5, so both calls below must throw
        // ConnectionException.
        ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.getLinkOsPrinter(connection, new LinkOsInformation(2, 4));
        try {
            linkOs.getStorageInfo();
            fail("storage info was asked over a status channel of Link-OS 2.4");
        } catch (ConnectionException expected) {
        }
        try {
            linkOs.retrieveObjectsProperties();
            fail("objects were listed over a status channel of Link-OS 2.4");
        } catch (ConnectionException expected) {
        }
    }

    /** A printing channel in line print mode understands SGD only: each operation takes its SGD form. */
    @Test
    public void lineModeUsesSgd() throws Exception {
        // Set before the printer object is made; media.status out lets getCurrentStatus show that
        // the status came through.
        printer.set("device.languages", "line_print");
        printer.set("media.status", "out");
        ZebraPrinterLinkOs linkOs = linkOs();
        assertEquals(PrinterLanguage.LINE_PRINT, linkOs.getPrinterControlLanguage());

        linkOs.calibrate();
        linkOs.restoreNetworkDefaults();
        linkOs.printConfigurationLabel();
        linkOs.setClock("12-24-25 08:00:00");
        assertTrue(linkOs.getCurrentStatus().isPaperOut);
        assertEquals(2, linkOs.getStorageInfo().size());
        linkOs.storeFileOnPrinter("^XA^XZ".getBytes(), "R:EMPTY.ZPL");
        assertEquals("R:EMPTY.ZPL", linkOs.retrieveObjectsProperties().get(0).getFullName());
        // A null value in the map asks for the current value, here 4, instead of setting one.
        assertEquals("4", linkOs.processSettingsViaMap(Collections.singletonMap("media.speed", null)).get("media.speed"));
        try {
            // Reported as SettingsException instead of sending allconfig.
            linkOs.getAllSettings();
            fail("allconfig was asked over a printing channel in line print mode");
        } catch (SettingsException expected) {
        }
        try {
            // Refused with ConnectionException instead of being sent.
            linkOs.printDirectoryLabel();
            fail("a directory label was sent in line print mode");
        } catch (ConnectionException expected) {
        }
        linkOs.reset();

        assertReceived("! U1 do \"zpl.calibrate\" \"\"");
        assertReceived("! U1 setvar \"device.restore_defaults\" \"ip\"");
        assertReceived("! U1 setvar \"device.print_out_report\" \"settings\"");
        // In this mode getCurrentStatus is a plain SGD getvar of device.host_status.
        assertReceived("! U1 getvar \"device.host_status\"");
        assertReceived("! U1 setvar \"device.reset\" \"\"");
        // The clock still reaches the printer, with 25 read as 2025.
        assertEquals("12-24-2025", printer.get("rtc.date"));
        assertEquals("08:00:00", printer.get("rtc.time"));
    }
}
