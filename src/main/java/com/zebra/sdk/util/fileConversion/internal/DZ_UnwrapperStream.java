package com.zebra.sdk.util.fileConversion.internal;

import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Yields the object bytes of a download command in "DZ" form, the ZPL object download
 * {@code ~DY<d>:<name>,B,<extension>,<size>,,<size bytes>} (binary data; see
 * {@link HzoToDzConverterStream}).
 */
public class DZ_UnwrapperStream extends InputStream {

    private static final String DOWNLOAD_COMMAND = "~DY";
    private static final int HEADER_FIELDS = 5;

    private InputStream body;

    /**
     * @param downloadCommand the download command
     * @throws IOException if it cannot be read
     * @throws ZebraIllegalArgumentException if it is not a download command in DZ form
     */
    public DZ_UnwrapperStream(InputStream downloadCommand) throws IOException, ZebraIllegalArgumentException {
        byte[] command = IOUtils.toByteArray(downloadCommand);
        String text = new String(command, StandardCharsets.ISO_8859_1);
        if (!text.startsWith(DOWNLOAD_COMMAND)) {
            throw new ZebraIllegalArgumentException("Not a download command");
        }
        // The data starts after the fifth comma of the header.
        int dataStart = DOWNLOAD_COMMAND.length();
        String[] fields = new String[HEADER_FIELDS];
        for (int i = 0; i < HEADER_FIELDS; i++) {
            int comma = text.indexOf(',', dataStart);
            if (comma < 0) {
                throw new ZebraIllegalArgumentException("Malformed download command");
            }
            fields[i] = text.substring(dataStart, comma);
            dataStart = comma + 1;
        }
        int size;
        try {
            size = Integer.parseInt(fields[3].trim());
        } catch (NumberFormatException e) {
            throw new ZebraIllegalArgumentException("Malformed download command size: " + fields[3]);
        }
        if (dataStart + size > command.length) {
            throw new ZebraIllegalArgumentException("Download command is shorter than its size");
        }
        body = new ByteArrayInputStream(command, dataStart, size);
    }

    @Override
    public int read() throws IOException {
        return body.read();
    }
}
