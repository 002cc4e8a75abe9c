package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ProgressMonitor;

import java.util.List;

/**
 * Stores files on a printer with CISDF downloads, one per file. Each download is a header of five
 * lines ending in CR LF, then the file's bytes:
 * <pre>
 * ! CISDFCRC16
 * &lt;CRC, 4 hex digits&gt;
 * &lt;file name, e.g. E:LOGO.GRF&gt;
 * &lt;file size, 8 hex digits&gt;
 * &lt;checksum, 4 hex digits&gt;
 * </pre>
 * "0000" as CRC or checksum means not computed. The printer does not answer.
 */
public class CisdfFileSender {

    private CisdfFileSender() {
    }

    public static void send(Connection connection, List<PrinterFileDescriptor> files) throws ConnectionException {
        for (PrinterFileDescriptor file : files) {
            PrinterFileMetadata metadata = file.getMetadata();
            String header = "! CISDFCRC16\r\n" + metadata.getCrc() + "\r\n" + file.getName() + "\r\n"
                    + String.format("%08X", metadata.getFileSize()) + "\r\n" + metadata.getChecksum() + "\r\n";
            connection.write(header.getBytes());
            FileUtilities.sendFileContentsInChunks(connection, new ProgressMonitor() {
                @Override
                public void updateProgress(int bytesWritten, int totalBytes) {
                    // No one is listening
                }
            }, file.getInputStream(), (int) metadata.getFileSize());
        }
    }
}
