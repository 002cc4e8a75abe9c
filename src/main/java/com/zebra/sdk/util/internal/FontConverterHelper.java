package com.zebra.sdk.util.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Turns a TrueType font into a printer font: the ZPL ~DY download command followed by the font
 * bytes (format chosen here, the callers do not fix it):
 * <pre>~DY&lt;name&gt;,B,&lt;E|T&gt;,&lt;byte count&gt;,,&lt;font bytes&gt;</pre>
 * name is the printer file name without its extension, with its drive if it has one (such as
 * "E:ARIAL"); B means uncompressed binary data; E (.TTE) and T (.TTF) are the ~DY extension
 * letters. Failures are rethrown as RuntimeException.
 */
public class FontConverterHelper {

    private FontConverterHelper() {
    }

    /**
     * Reads the whole font and returns a stream of the ~DY command followed by the font bytes.
     *
     * @param type 'E' for a .TTE font, 'T' for a .TTF font
     */
    public static InputStream getFontHeader(InputStream font, String fontName, char type) {
        byte[] data;
        try {
            data = IOUtils.toByteArray(font);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        String header = "~DY" + FileUtilities.changeExtension(fontName, "") + ",B," + type + "," + data.length + ",,";
        return new SequenceInputStream(new ByteArrayInputStream(header.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(data));
    }

    /**
     * Writes the printer font (see getFontHeader) to out.
     *
     * @param extension ".TTE" or ".TTF"
     */
    public static void saveFontAsPrinterFont(InputStream font, OutputStream out, String newFileName, String extension) {
        char type = ".TTE".equalsIgnoreCase(extension) ? 'E' : 'T';
        try {
            IOUtils.copy(getFontHeader(font, newFileName, type), out);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
