package com.zebra.sdk.printer;

/**
 * Told about the progress of a firmware download.
 */
public interface FirmwareUpdateHandlerBase {

    void progressUpdate(int bytesWritten, int totalBytes);

    /**
     * The whole file has been sent; the printer now installs it and reboots.
     */
    void firmwareDownloadComplete();
}
