package com.zebra.sdk.util.internal;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Size and check values of a file to be stored on a printer. The two check values are 4 hex
 * digits each for the file transfer header; "0000" means not computed, and that is what this
 * class gives (the callers pass "0000" for files too).
 */
public class PrinterFileMetadata {

    private static final String NOT_COMPUTED = "0000";

    private final long fileSize;
    private final String crc;
    private final String checksum;

    public PrinterFileMetadata(long fileSize, String crc, String checksum) {
        this.fileSize = fileSize;
        this.crc = crc;
        this.checksum = checksum;
    }

    /**
     * Reads the whole stream; the size is the number of bytes read.
     */
    public PrinterFileMetadata(InputStream in) throws IOException {
        this(IOUtils.consume(in), NOT_COMPUTED, NOT_COMPUTED);
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getCrc() {
        return crc;
    }

    public String getChecksum() {
        return checksum;
    }
}
