package com.zebra.channelaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.zebra.channelaps.managers.SelectedPrinterManager;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A4-A10: the zebra_aps/method calls on a network printer (the stand-in on loopback). */
public class PrinterCallsTest extends AppTestBase {
    /**
     * Five keys are asked for in one call; the reply holds twelve entries, and only these five
     * have values.
     */
    private static final Map<String, Object> KEYS = Map.of("key", List.of("dpi", "model", "width", "length", "media_type"));

    @Test
    public void connectByIpAndPortThenDisconnect() {
        assertEquals("true", connect().toString());
        assertEquals("true", call("disconnectPrinter", null).toString());
        // A second disconnect finds nothing connected and answers with an error instead of true.
        assertEquals("PRINTER_DISCONNECTION_ERROR: Printer not connected", call("disconnectPrinter", null).toString());
        assertFalse(SelectedPrinterManager.getInstance().isConnected());
    }

    @Test
    public void theWorkersRepliesComeOnTheMainThread() {
        List<String> replies = new CopyOnWriteArrayList<>();
        // This Result records the thread each reply arrives on, instead of only setting Reply's
        // done flag.
        MethodChannel.Result engine = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result + (Looper.getMainLooper().isCurrentThread() ? " on main" : " on " + Thread.currentThread().getName()));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors and notImplemented go through success as well, so any kind of reply adds
                // exactly one entry naming its thread.
                success(errorCode);
            }

            @Override
            public void notImplemented() {
                success("notImplemented");
            }
        };
        dart.callFromDart("zebra_aps/method", "connectPrinter",
                Map.of("type", "network", "address", "127.0.0.1:" + printer.rawPort(), "FRIENDLY_NAME", "x"), engine);
        // The calls are made one at a time and each is waited for. Both replies must arrive on the
        // main looper's thread, which runUntil drives.
        runUntil(() -> replies.size() == 1);
        dart.callFromDart("zebra_aps/method", "calibrate", null, engine);
        runUntil(() -> replies.size() == 2);
        assertEquals(List.of("true on main", "true on main"), replies);
    }

    @Test
    public void refusedConnectionOnTheDefaultPortsIsAConnectionError() {
        // An address without a port means 9100 (and 9200 for status), where nothing listens in a test run.
        assertEquals("PRINTER_CONNECTION_ERROR: Could not open connection", connect("127.0.0.1").toString());
        // The failed connect leaves nothing connected, so the settings read fails with Printer not
        // connected.
        assertEquals("PRINTER_FETCH_SETTINGS_ERROR: Printer not connected", call("getSettingsFromPrinter", KEYS).toString());
    }

    @Test
    public void getSettingsChecksMakerLanguageAndLinkOsVersion() {
        connect();
        Map<?, ?> values = (Map<?, ?>) call("getSettingsFromPrinter", KEYS).value;
        // Seven of the twelve entries are null, which present leaves out.
        assertEquals("{dpi=203, length=1218, media_type=gap/notch, model=LP4-203, width=812}", present(values));
        assertEquals(12, values.size());

        // With a different company name the read is refused. After the name is restored and the
        // language switched to line_print, the reply holds only printer_language and printer_mode.
        printer.set("device.company_name", "Acme Labels");
        assertEquals("PRINTER_FETCH_SETTINGS_ERROR: Not a Zebra printer", call("getSettingsFromPrinter", KEYS).toString());
        printer.set("device.company_name", "Zebra Technologies");
        printer.set("device.languages", "line_print");
        assertEquals("{printer_language=line_print, printer_mode=none}", present((Map<?, ?>) call("getSettingsFromPrinter", KEYS).value));
        printer.set("device.languages", "zpl");
        // With the language back to zpl, a Link-OS version of 4.3 is rejected as unsupported.
        printer.set("appl.link_os_version", "4.3");
        assertEquals("UNSUPPORTED_PRINTER_ERROR: Unsupported Printer's Link-OS Version", call("getSettingsFromPrinter", KEYS).toString());
    }

    @Test
    public void getSettingsRangeAnswersThePrintersRanges() {
        connect();
        Map<?, ?> ranges = (Map<?, ?>) call("getSettingsRange", Map.of("key", List.of("media_type", "print_speed"))).value;
        // Ranges come back as strings: a comma list for media_type and a low-high pair for
        // print_speed. Only these two of the five entries have values.
        assertEquals("{media_type=continuous,gap/notch,mark, print_speed=2-6}", present(ranges));
        assertEquals(5, ranges.size());
    }

    @Test
    public void updateSettingsChangesThePrintersValues() {
        connect();
        // print_speed is sent as a string and print_darkness as an Integer; both reach the printer
        // as the same digits.
        Map<String, Object> settings = new HashMap<>();
        settings.put("print_speed", "3");
        settings.put("print_darkness", 20);
        settings.put("friendly_name", "Front desk");
        assertEquals("true", call("updateSettingsToPrinter", Map.of("newSettings", settings)).toString());
        // Each Dart key lands in a differently named printer setting: print_speed in media.speed,
        // print_darkness in print.tone_zpl, and friendly_name in device.friendly_name. The model
        // name is read to show that it keeps its value.
        assertEquals("3 20 Front desk LP4-203",
                printer.get("media.speed") + " " + printer.get("print.tone_zpl") + " " + printer.get("device.friendly_name") + " "
                        + printer.get("device.oem.model_name"));
    }

    @Test
    public void configurationCalibrationAndRestartReachThePrinter() {
        connect();
        assertEquals("true", call("printConfiguration", null).toString());
        assertEquals("true", call("calibrate", null).toString());
        // Refreshing the USB list answers and stops there: no restart.
        assertEquals("true", call("refreshUsbPrintersList", null).toString());
        assertEquals("true", call("restartPrinter", null).toString());
        // Three commands arrive in call order, one for each of configuration, calibrate and
        // restart, each as a "! U1" line. The USB refresh between them sends nothing.
        assertEquals(List.of("! U1 setvar \"device.print_out_report\" \"settings\"", "! U1 do \"zpl.calibrate\" \"\"",
                "! U1 setvar \"device.reset\" \"\""), received(3));
    }

    @Test
    public void testPrintSendsTheBoxedLabelThenTheOldSettings() {
        connect();
        Map<String, String> settings = Map.of("width", "800", "length", "1200", "print_speed", "4", "print_darkness", "15",
                "media_type", "gap/notch", "orientation", "0", "dpi", "203");
        // The label built from the new settings: ~SD15 for darkness, ^PR4,4 for speed, ^MNW for
        // gap media, ^PON for orientation 0, then ^PW800 and ^LL1200. The bar ^FO8,576^GB784,48 is
        // centred, since 576 + 24 = 600, half of 1200. The border ^GB784,1184 leaves 8 dots on
        // each side: 800 - 16 = 784 and 1200 - 16 = 1184.
        String boxed = "^XA~SD15^MNW^PR4,4^PON^PW800^LL1200^FO8,576^GB784,48,48^FS^LRY^FT368,608^A0N,32,32^FH\\^CI28^FDTEST^FS"
                + "^CI27^LRN^FO8,8^GB784,1184,4^FS^PQ1,0,1,Y^XZ";
        assertEquals("true", call("performTestPrint", Map.of("newSettings", settings, "oldSettings", settings)).toString());
        // Each test print begins with ~HS, ZPL's host status request, before the label.
        assertEquals(List.of("~HS", boxed), received(2));

        // When the old settings differ, a third format follows the label and puts them back:
        // ^PR6,6 for speed 6, ^MNN for continuous and ^POI for orientation 1. Darkness, width and
        // length are equal in both maps and appear unchanged.
        Map<String, String> old = new HashMap<>(settings);
        old.put("print_speed", "6");
        old.put("media_type", "continuous");
        old.put("orientation", "1");
        assertEquals("true", call("performTestPrint", Map.of("newSettings", settings, "oldSettings", old)).toString());
        // received(5) waits for five commands in all, counting the two from the first test print.
        assertEquals(List.of("~HS", boxed, "~HS", boxed, "^XA~SD15^MNN^PR6,6^POI^PW800^LL1200^XZ"), received(5));
    }

    /** The entries with a value, sorted. */
    private static String present(Map<?, ?> values) {
        // TreeMap sorts the keys, so the expected strings have a fixed order.
        Map<Object, Object> present = new TreeMap<>();
        values.forEach((key, value) -> {
            if (value != null) {
                present.put(key, value);
            }
        });
        return present.toString();
    }
}
