/*
 * Static facade over FontConverterHelper. The header getters pass 'E' or 'T', and the save methods
 * pass the extension .TTE or .TTF. The path overloads open the file themselves and turn I/O
 * failures into unchecked RuntimeExceptions that carry only the message.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.util.internal.FontConverterHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FontConverterZpl {
    
    private FontConverterZpl() {
    }
    
    public static InputStream getTteFontHeader(InputStream input, String fontName) {
     // Returns exactly what the helper returns; the letter is the only difference between the two
     // getters.
     return FontConverterHelper.getFontHeader(input, fontName, 'E');
    }

    public static InputStream getTtfFontHeader(InputStream input, String fontName) {
        return FontConverterHelper.getFontHeader(input, fontName, 'T');
    }

    public static void saveAsTtePrinterFont(InputStream input, OutputStream output, String newFileName) {
        FontConverterHelper.saveFontAsPrinterFont(input, output, newFileName, ".TTE");
    }
    
    /**
     * A missing file becomes an unchecked RuntimeException that carries only the message. The
     * stream is closed afterwards, and a failure to close also becomes a RuntimeException.
     */
    public static void saveAsTtePrinterFont(String fontFilePath, OutputStream output, String newFileName) {
        try (InputStream input = new FileInputStream(fontFilePath)) {
            FontConverterHelper.saveFontAsPrinterFont(input, output, newFileName, ".TTE");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } 
    }

    public static void saveAsTtfPrinterFont(InputStream input, OutputStream output, String newFileName) {
        FontConverterHelper.saveFontAsPrinterFont(input, output, newFileName, ".TTF");
    }

    public static void saveAsTtfPrinterFont(String fontFilePath, OutputStream output, String newFileName) {
        // Unlike the TTE path overload, this one wraps only the FileNotFoundException thrown on
        // opening. A close failure thrown from the finally block replaces any exception already
        // leaving the try block.
        InputStream input = null;
        try {
            input = new FileInputStream(fontFilePath);
            FontConverterHelper.saveFontAsPrinterFont(input, output, newFileName, ".TTF");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }
}
