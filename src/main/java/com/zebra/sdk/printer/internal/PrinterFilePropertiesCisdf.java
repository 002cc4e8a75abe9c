/*
 * Holds a file's drive prefix, name, extension and size by passing all four unchanged to
 * PrinterObjectProperties, adding no state or behavior of its own.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.printer.PrinterObjectProperties;

/**
 * A file stored with a CISDF download.
 */
public class PrinterFilePropertiesCisdf extends PrinterObjectProperties {

    public PrinterFilePropertiesCisdf(String drivePrefix, String fileName, String extension, long fileSize) {
        super(drivePrefix, fileName, extension, fileSize);
    }
}
