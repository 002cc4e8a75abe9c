package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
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

    private static final int BUFFER_SIZE = 16384;

    private CisdfFileSender() {
    }

    public static void send(Connection connection, List<PrinterFileDescriptor> files) throws ConnectionException {
        for (PrinterFileDescriptor file : files) {
            PrinterFileMetadata metadata = file.getMetadata();
            String header = "! CISDFCRC16\r\n" + metadata.getCrc() + "\r\n" + file.getName() + "\r\n"
                    + String.format("%08X", metadata.getFileSize()) + "\r\n" + metadata.getChecksum() + "\r\n";
            connection.write(header.getBytes());
            sendContents(connection, file.getInputStream(), metadata.getFileSize());
        }
    }

    private static void sendContents(Connection connection, InputStream in, long size) throws ConnectionException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long sent = 0;
        try {
            int read;
            while (sent < size && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent))) != -1) {
                connection.write(buffer, 0, read);
                sent += read;
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }
}
