package com.zebra.sdk.printer.internal;

import com.zebra.sdk.printer.PrinterObjectProperties;

/**
 * A file listed by a ZPL printer.
 */
public class PrinterFilePropertiesZpl extends PrinterObjectProperties {

    public PrinterFilePropertiesZpl(String drivePrefix, String fileName, String extension, long fileSize) {
        this(drivePrefix, fileName, extension, fileSize, 0);
    }

    public PrinterFilePropertiesZpl(String drivePrefix, String fileName, String extension, long fileSize, long crc32) {
        super(drivePrefix, fileName, extension, fileSize, crc32);
    }
}
