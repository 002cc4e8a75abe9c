package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FieldDescriptionData;

import java.io.OutputStream;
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
 * The other overloads are FormatUtilZpl's.
 */
public class FormatUtilCpcl extends FormatUtilZpl {

    private static final String VARIABLE_FIELD = "\\\\";

    public FormatUtilCpcl(Connection printerConnection) {
        super(printerConnection);
    }

    @Override
    protected String generateRecallCommand(String formatPathOnPrinter, Map<Integer, String> vars) {
        StringBuilder format = new StringBuilder("! UF ").append(formatPathOnPrinter).append("\r\n");
        for (String value : new TreeMap<Integer, String>(vars).values()) {
            format.append(value).append("\r\n");
        }
        return format.toString();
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
    public void retrieveFormatFromPrinter(OutputStream formatData, String formatPathOnPrinter) throws ConnectionException {
        retrieveFormat(formatData, "! U1 do \"file.type\" \"" + formatPathOnPrinter + "\"\r\n", null);
    }
}
