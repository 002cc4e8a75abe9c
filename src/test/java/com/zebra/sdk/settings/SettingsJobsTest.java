package com.zebra.sdk.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SettingsSetter;
import com.zebra.sdk.printer.StandInPrinterBase;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.operations.internal.SendJsonOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Settings and alerts of a Link-OS printer against the printer stand-in.
 */
public class SettingsJobsTest extends StandInPrinterBase {

    /**
     * Passed to SettingsValues, SettingsRanges and similar calls that take a Link-OS version as an
     * argument instead of asking the printer; getRanges answers for 6.3 but refuses 3.1 further
     * down.
     */
    private static final LinkOsInformation LINK_OS_6_3 = new LinkOsInformation(6, 3);

    /**
     * Holds the connection from twoChannels() so teardown can close it; it stays null in tests
     * that never call twoChannels().
     */
    private MultichannelTcpConnection twoChannels;

    @After
    public void closeTwoChannels() {
        if (twoChannels != null) {
            twoChannels.close();
        }
    }

    /** The printing and status channels, as the app connects to a network printer. */
    private MultichannelTcpConnection twoChannels() {
        // The raw port carries jobs and commands, and the status port is the second channel.
        twoChannels = new MultichannelTcpConnection(HOST, printer.rawPort(), printer.statusPort());
        // The field is assigned before open(), so teardown closes the connection even if open()
        // throws.
        twoChannels.open();
        return twoChannels;
    }

    @Test
    public void allSettingsTypesRangesAndValues() throws Exception {
        // Every setting comes back at once, with its value, type, range and access keyed by SGD
        // name; the getters below answer the same questions one name at a time.
        ZebraPrinterLinkOs linkOs = linkOs();
        Map<String, Setting> all = linkOs.getAllSettings();
        Setting speed = all.get("media.speed");
        assertEquals("4", speed.getValue());
        assertEquals("integer", speed.getType());
        assertEquals("2-6", speed.getRange());
        assertEquals("RW", speed.getAccess());
        assertTrue(speed.isClone());
        assertEquals("gap/notch", linkOs.getAllSettingValues().get("ezpl.media_type"));
        assertTrue(linkOs.getAvailableSettings().contains("device.friendly_name"));

        assertEquals("continuous,gap/notch,mark", linkOs.getSettingRange("ezpl.media_type"));
        assertEquals("enum", linkOs.getSettingType("ezpl.media_type"));
        assertTrue(linkOs.isSettingReadOnly("head.resolution.in_dpi"));
        assertFalse(linkOs.isSettingReadOnly("media.speed"));
        assertTrue(linkOs.isSettingWriteOnly("zpl.calibrate"));
        assertFalse(linkOs.isSettingWriteOnly("media.speed"));

        // media.speed is an integer with range 2-6, so 6 passes, 7 lies outside and "fast" is no
        // number; for the enum ezpl.media_type only a listed word such as "mark" passes.
        assertTrue(linkOs.isSettingValid("media.speed", "6"));
        assertFalse(linkOs.isSettingValid("media.speed", "7"));
        assertFalse(linkOs.isSettingValid("media.speed", "fast"));
        assertTrue(linkOs.isSettingValid("ezpl.media_type", "mark"));
        assertFalse(linkOs.isSettingValid("ezpl.media_type", "label"));
        assertTrue(linkOs.isSettingValid("device.friendly_name", "FRONT DESK"));
        // The 21-character name is refused where the 10-character "FRONT DESK" was accepted.
        assertFalse(linkOs.isSettingValid("device.friendly_name", "A NAME LONGER THAN 17"));
        // An unlisted name raises SettingsException rather than giving a null type.
        try {
            linkOs.getSettingType("no.such.setting");
            fail("an unknown setting has a type");
        } catch (SettingsException expected) {
        }

        linkOs.setSetting("media.speed", "5");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("print.tone_zpl", "20");
        values.put("device.friendly_name", "FRONT DESK");
        linkOs.setSettings(values);
        assertEquals("5", linkOs.getSettingValue("media.speed"));
        // Map equals ignores order, so only the names and values must match.
        assertEquals(values, linkOs.getSettingsValues(Arrays.asList("print.tone_zpl", "device.friendly_name")));
        assertEquals("FRONT DESK", printer.get("device.friendly_name"));
    }

    @Test
    public void settingsMaps() throws Exception {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("media.speed", "6");
        // A null value reads instead of writes: the reply holds 1218, the label length the printer
        // has.
        request.put("zpl.label_length", null);
        Map<String, String> reply = ZebraPrinterFactory.getLinkOsPrinter(twoChannels()).processSettingsViaMap(request);
        assertEquals("6", reply.get("media.speed"));
        assertEquals("1218", reply.get("zpl.label_length"));
        assertEquals("6", printer.get("media.speed"));
        // Both names go out in one JSON command after an empty {} prefix, with the null kept as
        // JSON null.
        assertTrue(printer.commands().contains("{}{\"media.speed\":\"6\",\"zpl.label_length\":null}"));

        request.put("media.speed", "3");
        // The same request, now with speed 3, is given a connection string instead of a
        // connection.
        reply = SettingsSetter.process("TCP:" + HOST + ":" + printer.rawPort(), request);
        assertEquals("3", reply.get("media.speed"));
        assertEquals("1218", reply.get("zpl.label_length"));
        assertEquals("3", printer.get("media.speed"));
    }

    /** SettingsValues reads and writes by SGD name: JSON on Link-OS 2.5+, SGD on a line print printing channel. */
    @Test
    public void settingsValuesOverJsonAndSgd() throws Exception {
        SettingsValues settingsValues = new SettingsValues();
        List<String> names = Arrays.asList("media.speed", "head.resolution.in_dpi");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("media.speed", 5);
        // The Integer 5 is sent as the string "5", and the null entry is left out of the write, as
        // the first command and the unchanged tone of 15 show.
        values.put("print.tone_zpl", null);

        Connection raw = open();
        settingsValues.setValues(values, raw, PrinterLanguage.ZPL, LINK_OS_6_3);
        // This is the first recorded command, so opening the raw channel sent nothing of its own.
        assertEquals("{}{\"media.speed\":\"5\"}", printer.commands().get(0));
        assertEquals("5", settingsValues.getValues(names, raw, PrinterLanguage.ZPL, LINK_OS_6_3).get("media.speed"));
        assertEquals("203", settingsValues.getValues(names, raw, PrinterLanguage.ZPL, LINK_OS_6_3).get("head.resolution.in_dpi"));
        assertEquals("15", printer.get("print.tone_zpl"));
        assertTrue(settingsValues.getValues(Collections.emptyList(), raw, PrinterLanguage.ZPL, LINK_OS_6_3).isEmpty());

        values.put("media.speed", 2);
        // In line print mode, reads and writes become one "! U1 setvar" or "! U1 getvar" line per
        // name, because JSON is refused on that channel (see rangesAndRawJson).
        settingsValues.setValues(values, raw, PrinterLanguage.LINE_PRINT, LINK_OS_6_3);
        Map<String, String> read = settingsValues.getValues(names, raw, PrinterLanguage.LINE_PRINT, LINK_OS_6_3);
        assertEquals("2", read.get("media.speed"));
        assertEquals("203", read.get("head.resolution.in_dpi"));
        assertTrue(printer.commands().contains("! U1 setvar \"media.speed\" \"2\""));
        assertTrue(printer.commands().contains("! U1 getvar \"head.resolution.in_dpi\""));
        assertEquals("15", printer.get("print.tone_zpl"));
    }

    @Test
    public void rangesAndRawJson() throws Exception {
        Connection status = twoChannels();
        Map<String, String> ranges = SettingsRanges.getRanges(Arrays.asList("media.speed", "zpl.label_length", "no.such.setting"), status,
                PrinterLanguage.ZPL, LINK_OS_6_3);
        assertEquals("2-6", ranges.get("media.speed"));
        assertEquals("1-32000", ranges.get("zpl.label_length"));
        // The unknown name stays in the result, mapped to null, so containsKey tells "asked, no
        // range" apart from "not asked".
        assertTrue(ranges.containsKey("no.such.setting"));
        assertNull(ranges.get("no.such.setting"));
        try {
            SettingsRanges.getRanges(Arrays.asList("media.speed"), status, PrinterLanguage.ZPL, new LinkOsInformation(3, 1));
            fail("ranges were asked of Link-OS 3.1");
        } catch (IllegalStateException expected) {
        }

        String reply = new SendJsonOperation(status, PrinterLanguage.ZPL, "{}{\"device.languages\":null}").execute();
        // The reply lacks the empty {} prefix that the request begins with.
        assertEquals("{\"device.languages\":\"hybrid_xml_zpl\"}", reply);
        // This count must not change, which proves malformed JSON is rejected before anything is
        // written.
        int sent = printer.commands().size();
        try {
            new SendJsonOperation(status, PrinterLanguage.ZPL, "{}{\"device.languages\":}").execute();
            fail("malformed JSON was sent");
        } catch (ConnectionException expected) {
            assertEquals(sent, printer.commands().size());
        }
        try {
            // A printing channel in line print mode takes no JSON at all.
            new SendJsonOperation(open(), PrinterLanguage.LINE_PRINT, "{}{\"a\":null}").execute();
            fail("JSON was sent to a printing channel in line print mode");
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void alerts() throws Exception {
        ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.getLinkOsPrinter(twoChannels());
        AlertCondition paperOut = AlertCondition.createAlertCondition("PAPER OUT");
        AlertDestination tcp = AlertDestination.createAlertDestination("TCP");
        linkOs.configureAlerts(Arrays.asList(new PrinterAlert(paperOut, tcp, true, false, "10.1.2.3", 9111, true),
                new PrinterAlert(AlertCondition.createAlertCondition("HEAD OPEN"), AlertDestination.createAlertDestination("SNMP"), "ID7", true,
                        true, "host.example.com", 162, false)));
        // The alerts are stored as one value: each alert's fields separated by commas, alerts
        // joined by "|", booleans as Y or N, and the second alert's SGD name "ID7" last.
        assertEquals("PAPER OUT,TCP,Y,N,10.1.2.3,9111,N,|HEAD OPEN,SNMP,Y,Y,host.example.com,162,N,ID7", printer.get("alerts.configured"));

        List<PrinterAlert> alerts = linkOs.getConfiguredAlerts();
        assertEquals(2, alerts.size());
        PrinterAlert headOpen = alerts.get(1);
        assertEquals("HEAD OPEN", headOpen.getCondition().toString());
        assertEquals("SNMP", headOpen.getDestinationAsSgdString());
        assertTrue(headOpen.isOnSet() && headOpen.isOnClear());
        assertEquals("host.example.com", headOpen.getDestinationAddress());
        assertEquals(162, headOpen.getPort());
        assertEquals("ID7", headOpen.getSgdName());

        // Removing an alert does not shorten the list: PAPER OUT comes back last, with on-set off
        // and port 0.
        linkOs.removeAlert(alerts.get(0));
        alerts = linkOs.getConfiguredAlerts();
        assertEquals(2, alerts.size());
        assertEquals("PAPER OUT", alerts.get(1).getCondition().toString());
        assertFalse(alerts.get(1).isOnSet());
        assertEquals(0, alerts.get(1).getPort());

        linkOs.removeAllAlerts();
        assertTrue(linkOs.getConfiguredAlerts().isEmpty());

        // A port field that is not a number reads as 0 instead of failing.
        printer.set("alerts.configured", "PAPER OUT,TCP,Y,N,10.1.2.3,port,Y");
        assertEquals(0, linkOs.getConfiguredAlerts().get(0).getPort());
        // Three fields are too few to form an alert and raise ZebraIllegalArgumentException.
        printer.set("alerts.configured", "PAPER OUT,TCP,Y");
        try {
            linkOs.getConfiguredAlerts();
            fail("a three-field alert was read");
        } catch (ZebraIllegalArgumentException expected) {
        }
    }
}
