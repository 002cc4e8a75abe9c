package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.FormatUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stored formats on a ZPL printer.
 * <ul>
 * <li>A variable field is {@code ^FN<n>}, optionally followed by its name in double quotes:
 * {@code ^FN3"Price"}.</li>
 * <li>A stored format is printed with {@code ^XA^XF<path>^FS^FN1^FD<value>^FS...^XZ}; with a new
 * name, {@code ^DF<name>^FS} after {@code ^XA} stores the filled format under that name.</li>
 * <li>A stored format is read back with {@code ^XA^HF<path>^XZ}; the printer answers with the
 * format, {@code ^XA^DF<path>^FS...^XZ}.</li>
 * </ul>
 */
public class FormatUtilZpl implements FormatUtil {

    static final Pattern FIELD_NUMBER = Pattern.compile("\\^FN(\\d+)(\"([^\"]*)\")?");
    private static final Pattern DF_NAME = Pattern.compile("\\^DF([^\\^~\\r\\n]*)");

    protected Connection printerConnection;

    public FormatUtilZpl(Connection printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * @param formatContents the text of a ZPL format
     * @return one entry per distinct field number, ascending; the name is the first one given for
     *         that number, or null
     */
    public static FieldDescriptionData[] getVariableFieldsS(String formatContents) {
        Map<Integer, FieldDescriptionData> fields = new TreeMap<Integer, FieldDescriptionData>();
        Matcher matcher = FIELD_NUMBER.matcher(formatContents);
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            FieldDescriptionData field = fields.get(number);
            if (field == null) {
                fields.put(number, new FieldDescriptionData(number, matcher.group(3)));
            } else if (field.fieldName == null) {
                field.fieldName = matcher.group(3);
            }
        }
        return fields.values().toArray(new FieldDescriptionData[0]);
    }

    /**
     * @param formatContents the text of a ZPL format
     * @return the name given by its {@code ^DF} (up to the next command or line end), or null
     */
    public static String extractDFName(String formatContents) {
        Matcher matcher = DF_NAME.matcher(formatContents);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * @param formatPathOnPrinter the stored format to recall
     * @param vars the field values, keyed by field number
     * @param newFormatName if not empty, the filled format is stored under this name
     * @return the ZPL that recalls the format with the values
     */
    public static String generateStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars, String newFormatName) {
        StringBuilder format = new StringBuilder("^XA");
        if (newFormatName != null && newFormatName.length() > 0) {
            format.append("^DF").append(newFormatName).append("^FS");
        }
        format.append("^XF").append(formatPathOnPrinter).append("^FS");
        for (Map.Entry<Integer, String> var : new TreeMap<Integer, String>(vars).entrySet()) {
            format.append("^FN").append(var.getKey()).append("^FD").append(var.getValue()).append("^FS");
        }
        format.append("^XZ");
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
        return getVariableFieldsS(formatContents);
    }

    /**
     * @return the command that printStoredFormat sends
     */
    protected String generateRecallCommand(String formatPathOnPrinter, Map<Integer, String> vars) {
        return generateStoredFormat(formatPathOnPrinter, vars, null);
    }

    /**
     * Sends the command and writes the printer's reply, read up to the terminator (null: until no
     * more data arrives), to formatData.
     */
    protected void retrieveFormat(OutputStream formatData, String command, String terminator) throws ConnectionException {
        byte[] format = printerConnection.sendAndWaitForResponse(command.getBytes(), printerConnection.getMaxTimeoutForRead(),
                printerConnection.getTimeToWaitForMoreData(), terminator);
        try {
            if (format != null) {
                formatData.write(format);
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException {
        printerConnection.write(generateRecallCommand(formatPathOnPrinter, vars).getBytes());
    }

    @Override
    public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars, String encoding) throws ConnectionException, UnsupportedEncodingException {
        printerConnection.write(generateRecallCommand(formatPathOnPrinter, vars).getBytes(encoding));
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
        retrieveFormat(formatData, "^XA^HF" + formatPathOnPrinter + "^XZ", "^XZ");
    }

    @Override
    public byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException {
        ByteArrayOutputStream format = new ByteArrayOutputStream();
        retrieveFormatFromPrinter(format, formatPathOnPrinter);
        return format.toByteArray();
    }
}
