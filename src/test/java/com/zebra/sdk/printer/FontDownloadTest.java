/*
 * Checks that font bytes reach the printer whole and come back unchanged. FontConverterZpl wraps
 * them in ~DY download commands that are written straight to the raw connection.
 * ZebraPrinterLinkOs downloads TTF and TTE fonts from a path or a stream, and the stored files are
 * then listed and read back. The stored names end in .TTF or .TTE whatever extension is passed in.
 */
package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A TrueType font converted to a printer font with FontConverterZpl, and TTF / TTE fonts
 * downloaded to a Link-OS printer. The font is bytes of our own: neither path reads inside it.
 */
public class FontDownloadTest extends StandInPrinterBase {

    /**
     * CR, LF, 0x80 and 0xFF are included so any change to line ends or high bytes breaks the round
     * trip; the array is 14 bytes long.
     */
    private static final byte[] FONT = {0, 1, 0, 0, 0, 12, '\r', '\n', (byte) 0x80, 'g', 'l', 'y', 'f', (byte) 0xFF};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertedFontsAreDownloadCommands() throws Exception {
        ByteArrayOutputStream ttf = new ByteArrayOutputStream();
        FontConverterZpl.saveAsTtfPrinterFont(new ByteArrayInputStream(FONT), ttf, "E:SANS.TTF");
        byte[] tte = IOUtils.toByteArray(FontConverterZpl.getTteFontHeader(new ByteArrayInputStream(FONT), "E:SANS"));
        // The header's 14 is FONT.length, and the name E:SANS.TTF appears without its extension.
        assertEquals("~DYE:SANS,B,T,14,,", new String(ttf.toByteArray(), 0, 18, StandardCharsets.ISO_8859_1));

        ZebraPrinterLinkOs linkOs = linkOs();
        connection.write(ttf.toByteArray());
        connection.write(tte);
        // Each form is stored under its own extension, TTF for the converted font and TTE for the
        // header form.
        assertArrayEquals(FONT, linkOs.getObjectFromPrinter("E:SANS.TTF"));
        assertArrayEquals(FONT, linkOs.getObjectFromPrinter("E:SANS.TTE"));

        // A missing file surfaces from the path overload as a RuntimeException.
        assertThrows(RuntimeException.class, () -> FontConverterZpl.saveAsTtfPrinterFont("/no/such.ttf", ttf, "E:SANS.TTF"));
    }

    @Test
    public void fontsAreDownloadedUnderTheirExtension() throws Exception {
        File file = folder.newFile("sans.ttf");
        Files.write(file.toPath(), FONT);
        ZebraPrinterLinkOs linkOs = linkOs();
        // The .FNT extension passed here is replaced, so the font lands as E:SANS.TTF.
        linkOs.downloadTtfFont(file.getPath(), "E:SANS.FNT");
        linkOs.downloadTteFont(new ByteArrayInputStream(FONT), "E:SANS");
        assertArrayEquals(new String[] {"E:SANS.TTE", "E:SANS.TTF"}, linkOs.retrieveFileNames());
        assertArrayEquals(FONT, linkOs.getObjectFromPrinter("E:SANS.TTF"));

        // A stream that cannot be rewound and has only part of the font ready at first.
        linkOs.downloadTtfFont(new SequenceInputStream(new ByteArrayInputStream(FONT, 0, 6), new ByteArrayInputStream(FONT, 6, 8)), "E:PARTS");
        // The whole font arrives although only 6 bytes were ready at first, and the bare name
        // E:PARTS gets .TTF added.
        assertArrayEquals(FONT, linkOs.getObjectFromPrinter("E:PARTS.TTF"));
    }
}
