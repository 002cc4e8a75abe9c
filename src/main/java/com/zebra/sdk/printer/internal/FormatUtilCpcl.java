package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.FormatUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored formats on a CPCL printer.
 * <ul>
 * <li>Each {@code \\} in a format is a variable field, numbered from 1 in order of appearance; the
 * fields have no names.</li>
 * <li>A stored format is printed with {@code ! UF <path>} followed by one value per line, in field
 * order.</li>
 * <li>A stored format is read back with the SGD {@code ! U1 do "file.type" "<path>"}, which answers
 * with the file's contents.</li>
 * </ul>
 */
public class FormatUtilCpcl implements FormatUtil {

    private static final String VARIABLE_FIELD = "\\\\";

    private Connection printerConnection;

    public FormatUtilCpcl(Connection printerConnection) {
        this.printerConnection = printerConnection;
    }

    private static String generateStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) {
        StringBuilder format = new StringBuilder("! UF ").append(formatPathOnPrinter).append("\r\n");
        for (String value : new TreeMap<Integer, String>(vars).values()) {
            format.append(value).append("\r\n");
        }
        return format.toString();
    }

    private static Map<Integer, String> toMap(String[] vars) {
        Map<Integer, String> map = new TreeMap<Integer, String>();
        for (int i = 0; i < vars.length; i++) {
            map.put(i + 1, vars[i]);
        }
        return map;
    }

    @Override
    public FieldDescriptionData[] getVariableFields(String formatContents) {
        List<FieldDescriptionData> fields = new ArrayList<FieldDescriptionData>();
        int index = formatContents.indexOf(VARIABLE_FIELD);
        while (index >= 0) {
            fields.add(new FieldDescriptionData(fields.size() + 1, null));
            index = formatContents.indexOf(VARIABLE_FIELD, index + VARIABLE_FIELD.length());
        }
        return fields.toArray(new FieldDescriptionData[0]);
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException {
        printerConnection.write(generateStoredFormat(formatPathOnPrinter, vars).getBytes());
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars, String encoding) throws ConnectionException, UnsupportedEncodingException {
        printerConnection.write(generateStoredFormat(formatPathOnPrinter, vars).getBytes(encoding));
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, String[] vars) throws ConnectionException {
        printStoredFormat(formatPathOnPrinter, toMap(vars));
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, String[] vars, String encoding) throws ConnectionException, UnsupportedEncodingException {
        printStoredFormat(formatPathOnPrinter, toMap(vars), encoding);
    }

    @Override
    public void retrieveFormatFromPrinter(OutputStream formatData, String formatPathOnPrinter) throws ConnectionException {
        String command = "! U1 do \"file.type\" \"" + formatPathOnPrinter + "\"\r\n";
        byte[] format = printerConnection.sendAndWaitForResponse(command.getBytes(), printerConnection.getMaxTimeoutForRead(),
                printerConnection.getTimeToWaitForMoreData(), null);
        try {
            if (format != null) {
                formatData.write(format);
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    @Override
    public byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException {
        ByteArrayOutputStream format = new ByteArrayOutputStream();
        retrieveFormatFromPrinter(format, formatPathOnPrinter);
        return format.toByteArray();
    }
}
