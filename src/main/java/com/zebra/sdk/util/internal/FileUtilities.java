package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.IOException;
import java.io.InputStream;

public class FileUtilities {

    private static final int CHUNK_SIZE = 16384;

    private FileUtilities() {
    }

    /**
     * The drive is the text before the first ':' (not checked), the extension runs from the last
     * '.' of the rest. "E:LOGO.GRF" gives (E, LOGO, .GRF) and "LOGO.BMP" gives ("", LOGO, .BMP).
     * A null or empty path, or an empty file name, is rejected.
     */
    public static PrinterFilePath parseDriveAndExtension(String path) throws ZebraIllegalArgumentException {
        if (path == null || path.isEmpty()) {
            throw new ZebraIllegalArgumentException("Invalid file name: " + path);
        }
        int colon = path.indexOf(':');
        String drive = colon >= 0 ? path.substring(0, colon) : "";
        String rest = path.substring(colon + 1);
        int dot = rest.lastIndexOf('.');
        String fileName = dot >= 0 ? rest.substring(0, dot) : rest;
        String extension = dot >= 0 ? rest.substring(dot) : null;
        if (fileName.isEmpty()) {
            throw new ZebraIllegalArgumentException("Invalid file name: " + path);
        }
        return new PrinterFilePath(drive, fileName, extension);
    }

    /**
     * Replaces everything from the last '.' with extension, or appends it when there is no dot:
     * "E:ARIAL.TTF" with ".TTE" gives "E:ARIAL.TTE".
     */
    public static String changeExtension(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        return (dot >= 0 ? fileName.substring(0, dot) : fileName) + extension;
    }

    /**
     * Writes fileSize bytes of the stream (fewer if it ends first) to the connection in chunks,
     * reporting the bytes sent so far after each chunk. A read failure becomes a
     * ConnectionException.
     */
    public static void sendFileContentsInChunks(Connection connection, ProgressMonitor progressMonitor, InputStream in,
            int fileSize) {
        byte[] buffer = new byte[CHUNK_SIZE];
        int sent = 0;
        try {
            while (sent < fileSize) {
                int read = in.read(buffer, 0, Math.min(buffer.length, fileSize - sent));
                if (read == -1) {
                    break;
                }
                connection.write(buffer, 0, read);
                sent += read;
                progressMonitor.updateProgress(sent, fileSize);
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage(), e);
        }
    }
}
