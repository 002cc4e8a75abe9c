package com.zebra.sdk.util.internal;

import java.io.InputStream;

/**
 * A file to be stored on a printer: its data, its printer name (such as "E:LOGO.GRF") and its
 * metadata.
 */
public class PrinterFileDescriptor {

    private final InputStream inputStream;
    private final String name;
    private final PrinterFileMetadata metadata;

    public PrinterFileDescriptor(InputStream inputStream, String name, PrinterFileMetadata metadata) {
        this.inputStream = inputStream;
        this.name = name;
        this.metadata = metadata;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return name;
    }

    public PrinterFileMetadata getMetadata() {
        return metadata;
    }

    public long getFileSize() {
        return metadata.getFileSize();
    }
}
