package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools of a ZPL and of a CPCL printer from ZebraPrinterFactory, raw commands and file
 * contents. (The Link-OS forms of the tools are the operations' tests.)
 */
public class PrinterToolsTest extends StandInPrinterBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zplToolsCommandsAndFiles() throws Exception {
        ZebraPrinter zebra = ZebraPrinterFactory.getInstance(open());
        zebra.calibrate();
        zebra.printConfigurationLabel();
        zebra.restoreDefaults();
        zebra.reset();
        zebra.sendCommand("^XA^FDcommand^FS^XZ");
        File file = folder.newFile("label.zpl");
        Files.write(file.toPath(), "^XA^FDfile^FS^XZ".getBytes(StandardCharsets.US_ASCII));
        // Holds the last written and total counts the progress handler reported.
        int[] progress = new int[2];
        zebra.sendFileContents(file.getPath(), (written, total) -> {
            progress[0] = written;
            progress[1] = total;
        });

        assertTrue(received().containsAll(Arrays.asList("~JC", "~WC", "^XA^JUF^XZ", "~JR")));
        assertTrue(printer.labels().containsAll(Arrays.asList("^XA^FDcommand^FS^XZ", "^XA^FDfile^FS^XZ")));
        // The file "^XA^FDfile^FS^XZ" is 16 bytes, and the final report has all 16 written.
        assertArrayEquals(new int[] {16, 16}, progress);
    }

    @Test
    public void cpclToolsUseSettings() throws Exception {
        printer.set("appl.name", "CPCL 2.10");
        ZebraPrinter cpcl = ZebraPrinterFactory.getInstance(open());
        cpcl.calibrate();
        cpcl.printConfigurationLabel();
        cpcl.restoreDefaults();
        assertTrue(received().containsAll(Arrays.asList("! U1 do \"zpl.calibrate\" \"\"",
                "! U1 setvar \"device.print_out_report\" \"settings\"", "! U1 setvar \"device.restore_defaults\" \"all\"")));

        cpcl.reset();
        // The reset command is checked by polling the command log rather than through received().
        assertTrue(eventually(() -> printer.commands().contains("! U1 setvar \"device.reset\" \"\"")));
    }
}
