package com.zebra.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A firmware file sent over TCP; the printer reboots with the file's version and the same
 * MAC address, is found again by discovery (pointed at the stand-in) and reconnected. The updater's
 * fixed waits (30 s before it polls, 5 s polls with 5 s reads, 2.5 s before reconnecting) make this
 * take about 55 s.
 */
public class FirmwareUpdateTest extends StandInPrinterBase {

    private static final String[] DISCOVERY = {"discovery.targets", "discovery.port", "discovery.timeoutMs"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private final FirmwareUpdateHandler handler = new FirmwareUpdateHandler() {
        @Override
        public void progressUpdate(int bytesWritten, int totalBytes) {
        }

        @Override
        public void firmwareDownloadComplete() {
            events.add("complete");
        }

        @Override
        public void printerOnline(ZebraPrinterLinkOs newPrinter, String firmwareVersion) {
            events.add(firmwareVersion + " " + newPrinter.getPrinterControlLanguage());
            newPrinter.getConnection().close();
        }
    };

    @Before
    public void pointDiscoveryAtPrinter() {
        System.setProperty("discovery.targets", HOST);
        System.setProperty("discovery.port", String.valueOf(printer.discoveryPort()));
        System.setProperty("discovery.timeoutMs", "500");
    }

    @After
    public void clearDiscovery() {
        for (String property : DISCOVERY) {
            System.clearProperty(property);
        }
    }

    private String file(String contents) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    /** The stand-in's firmware form: a header line with the version and size, then the image. */
    private String firmware(String version) throws Exception {
        return file("! FIRMWARE " + version + " 4096\r\n" + "F".repeat(4096));
    }

    @Test(timeout = 120000)
    public void printerRebootsWithTheNewFirmwareAndIsReconnected() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        assertThrows(FileNotFoundException.class, () -> linkOs.updateFirmware("/no/such/firmware", handler));

        linkOs.updateFirmware(firmware("V85.20.01Z"), handler);
        assertEquals(List.of("complete", "V85.20.01Z ZPL"), events);
        assertEquals("V85.20.01Z", printer.get("appl.name"));

        // The same version again: nothing is sent, the handler hears at once.
        events.clear();
        ZebraPrinterFactory.getLinkOsPrinter(open()).updateFirmware(firmware("V85.20.01Z"), handler);
        assertEquals(List.of("complete", "V85.20.01Z ZPL"), events);
        assertEquals(1, printer.commands().stream().filter(command -> command.startsWith("! FIRMWARE")).count());
    }

    /** A printer that goes on answering while the file arrives did not take it as firmware. */
    @Test(timeout = 30000)
    public void fileThePrinterKeepsAnsweringOnIsRejected() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        assertThrows(ZebraIllegalArgumentException.class, () -> linkOs.updateFirmware(file("V86.1.1 is not an image"), handler));
        assertTrue(eventually(() -> printer.commands().contains("! U1 setvar \"device.reset\" \"\"")));
        assertEquals(List.of(), events);
    }
}
