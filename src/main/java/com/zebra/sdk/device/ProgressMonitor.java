package com.zebra.sdk.device;

/**
 * Receives the progress of a transfer to a device.
 */
public interface ProgressMonitor {

    /**
     * Called as data is sent.
     *
     * @param bytesWritten the number of bytes sent so far
     * @param totalBytes the total number of bytes to send
     */
    void updateProgress(int bytesWritten, int totalBytes);
}
