package com.zebra.sdk.printer.internal;

import com.zebra.sdk.printer.PrinterObjectProperties;

/**
 * A file listed by a ZPL printer.
 */
public class PrinterFilePropertiesZpl extends PrinterObjectProperties {

    public PrinterFilePropertiesZpl(String drivePrefix, String fileName, String extension, long fileSize) {
        super(drivePrefix, fileName, extension, fileSize);
    }

    /**
     * @param crc32 the CRC32 the printer lists for the file; not kept
     */
    public PrinterFilePropertiesZpl(String drivePrefix, String fileName, String extension, long fileSize, long crc32) {
        this(drivePrefix, fileName, extension, fileSize);
    }
}
