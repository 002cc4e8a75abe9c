package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Firmware versions. The printer reports its version in {@code appl.name}, e.g. "V84.20.18Z". A
 * firmware file carries its version as text in its first 64 KB: the first match of
 * {@code V<digits>.<digits>.<digits>} followed by any letters or digits.
 */
public class FirmwareUtil {

    private static final int VERSION_SEARCH_LENGTH = 64 * 1024;
    private static final Pattern VERSION = Pattern.compile("V\\d+\\.\\d+\\.\\d+\\w*");

    private FirmwareUtil() {
    }

    /**
     * @param firmwareFile the firmware file, read from its start
     * @param connection an open connection to the printer
     * @return true if the file's version differs (ignoring case) from the printer's, or the file
     *         carries no version
     * @throws ConnectionException if the printer cannot be asked or the file cannot be read
     */
    public static boolean firmwareVersionsDontMatch(InputStream firmwareFile, Connection connection) throws ConnectionException {
        String fileVersion = getFWVersionFromFile(firmwareFile);
        return fileVersion == null || !fileVersion.equalsIgnoreCase(getFWVersionFromPrinterConnection(connection).trim());
    }

    /**
     * @return the printer's {@code appl.name}
     */
    public static String getFWVersionFromPrinterConnection(Connection connection) throws ConnectionException {
        return SGD.GET("appl.name", connection);
    }

    private static String getFWVersionFromFile(InputStream firmwareFile) throws ConnectionException {
        byte[] start = new byte[VERSION_SEARCH_LENGTH];
        int length;
        try {
            length = IOUtils.read(firmwareFile, start);
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
        Matcher matcher = VERSION.matcher(new String(start, 0, length, StandardCharsets.ISO_8859_1));
        return matcher.find() ? matcher.group() : null;
    }
}
