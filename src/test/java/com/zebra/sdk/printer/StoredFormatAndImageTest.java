/*
 * Checks how stored formats and images reach the printer. A ZPL format is defined with ^DF, its
 * ^FN fields are listed, and it is printed with text and with a graphic. A CPCL format is stored
 * as a file and filled by field number, and a 16 x 2 image is printed inline and stored on drives
 * E and R. labels() holds printed labels only, so each test first makes sure the printer has taken
 * in what was written, by a read-back or by received().
 */
package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stored formats of ZPL and CPCL printers: variable fields, printing with and without
 * variable graphics, reading back, and printing and storing images against the printer stand-in. Images are Android
 * bitmaps, hence Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredFormatAndImageTest extends StandInPrinterBase {

    /**
     * Three ^FN fields: 1 and 2 carry quoted names, while 3 has none, which getVariableFields
     * reports as a null fieldName.
     */
    private static final String BODY = "^FO20,20^A0N,30,30^FN1\"Name\"^FS^FO20,60^FN2\"Logo\"^FS^FO20,200^A0N,30,30^FN3^FS";

    /** 16 x 2 pixels, the left half black: rows FF 00. */
    private static ZebraImageI image() {
        int[] pixels = new int[32];
        for (int i = 0; i < pixels.length; i++) {
            // Black for the first 8 of each 16 pixels; at one bit per pixel each row packs into
            // two bytes, FF then 00.
            pixels[i] = i % 16 < 8 ? 0xFF000000 : 0xFFFFFFFF;
        }
        return ZebraImageFactory.getImage(Bitmap.createBitmap(pixels, 16, 2, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void storedFormatIsFilledPrintedAndReadBack() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        linkOs.sendCommand("^XA^DFE:NAME.ZPL^FS" + BODY + "^XZ");

        FieldDescriptionData[] fields = linkOs.getVariableFields(BODY);
        assertEquals(3, fields.length);
        assertEquals("Logo", fields[1].fieldName);
        assertNull(fields[2].fieldName);

        // Array values fill fields 1 to 3 in order; the empty string still replaces ^FN2 with an
        // empty ^FD, as the first expected label shows.
        linkOs.printStoredFormat("E:NAME.ZPL", new String[] {"Ann", "", "Z"});
        // Fields missing from the map keep their ^FN commands in the printed label.
        linkOs.printStoredFormatWithVarGraphics("E:NAME.ZPL", Map.of(1, "Bob"));
        linkOs.printStoredFormatWithVarGraphics("E:NAME.ZPL", Map.of(2, image()), Map.of(1, "Cy"));
        // This read-back waits for a reply, so the three print commands sent before it have been
        // handled when labels() is read.
        assertEquals("^XA^DFE:NAME.ZPL^FS" + BODY + "^XZ",
                new String(ZebraPrinterFactory.getInstance(PrinterLanguage.ZPL, connection).retrieveFormatFromPrinter("E:NAME.ZPL")));

        assertEquals(Arrays.asList(
                "^XA^FO20,20^A0N,30,30^FDAnn^FS^FO20,60^FD^FS^FO20,200^A0N,30,30^FDZ^FS^XZ",
                "^XA^FO20,20^A0N,30,30^FDBob^FS^FO20,60^FN2\"Logo\"^FS^FO20,200^A0N,30,30^FN3^FS^XZ",
                "^XA^FO20,20^A0N,30,30^FDCy^FS^FO20,60^GFA,4,4,2,FF00FF00^FS^FO20,200^A0N,30,30^FN3^FS^XZ"), printer.labels());
    }

    @Test
    public void cpclStoredFormatTakesOneLinePerField() throws Exception {
        // Each \\\\ in the Java string puts two backslashes in the format text where a field value
        // goes; two of them give two fields.
        String format = "! 0 200 200 210 1\r\nTEXT 4 0 30 40 \\\\\r\nTEXT 4 0 30 100 \\\\\r\nPRINT\r\n";
        linkOs().storeFileOnPrinter(format.getBytes(StandardCharsets.US_ASCII), "E:SHIP.FMT");
        ZebraPrinter cpcl = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection);
        assertEquals(2, cpcl.getVariableFields(format).length);
        // Keys are field numbers, so field 1 gets Ada and field 2 gets Oslo whatever order the map
        // returns them in.
        cpcl.printStoredFormat("E:SHIP.FMT", Map.of(2, "Oslo", 1, "Ada"));
        received();
        assertEquals(List.of("! 0 200 200 210 1\r\nTEXT 4 0 30 40 Ada\r\nTEXT 4 0 30 100 Oslo\r\nPRINT\r\n"), printer.labels());
    }

    @Test
    public void imagesArePrintedAndStored() throws Exception {
        ZebraPrinterLinkOs linkOs = linkOs();
        // With width and height 0 the graphic keeps its 16 x 2 size, as the expected label shows.
        linkOs.printImage(image(), 10, 20, 0, 0, false);
        received();
        assertEquals("^XA^FO10,20^GFA,4,4,2,FF00FF00^FS^XZ", printer.labels().get(0));

        // A name without a drive is stored as E:LOGO.GRF, per the read-back below, and that object
        // holds just the four pixel bytes.
        ZebraPrinterFactory.getInstance(PrinterLanguage.ZPL, connection).storeImage("LOGO.BMP", image(), 0, 0);
        linkOs.storeImage("E:DITHER.GRF", image(), 16, 2);
        linkOs.storeImage("R:LOGO.PNG", image(), 16, 2);
        assertArrayEquals(new byte[] {-1, 0, -1, 0}, linkOs.getObjectFromPrinter("E:LOGO.GRF"));
        // Stored through the Link-OS printer, the object starts with width 16 and height 2 as
        // four-byte big-endian integers, then the same pixel bytes. For R:LOGO.PNG the bytes after
        // that header begin with the PNG signature.
        assertArrayEquals(new byte[] {0, 0, 0, 16, 0, 0, 0, 2, -1, 0, -1, 0}, linkOs.getObjectFromPrinter("E:DITHER.GRF"));
        byte[] png = linkOs.getObjectFromPrinter("R:LOGO.PNG");
        assertArrayEquals(new byte[] {0, 0, 0, 16, 0, 0, 0, 2, (byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 12));

        // A two-letter drive is refused.
        assertThrows(ZebraIllegalArgumentException.class, () -> linkOs.storeImage("EE:LOGO.GRF", image(), 16, 2));
    }
}
