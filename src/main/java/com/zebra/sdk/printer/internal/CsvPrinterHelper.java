package com.zebra.sdk.printer.internal;

import com.zebra.sdk.printer.FieldDescriptionData;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps CSV columns to the variable fields of a template.
 * <p>
 * A first line is a heading line when each field's name (or its number) is the heading of a
 * column, compared trimmed and ignoring case. A column headed {@code _NAME} gives each record's
 * output name.
 */
public class CsvPrinterHelper {

    private static final String NAME_COLUMN_HEADING = "_NAME";

    private CsvPrinterHelper() {
    }

    /**
     * @param fields the template's variable fields
     * @param headings the first CSV line
     * @param nameColumn nameColumn[0] is set to the column headed _NAME, or -1
     * @return for field i, the column that holds its values
     * @throws UseDefaultMappingException if a field has no column, so the line is not headings
     */
    public static int[] extractFdsByColumnHeading(FieldDescriptionData[] fields, String[] headings, int[] nameColumn) throws UseDefaultMappingException {
        int[] columns = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = findColumn(headings, fields[i].fieldName, String.valueOf(fields[i].fieldNumber));
            if (columns[i] < 0) {
                throw new UseDefaultMappingException("No column for field " + fields[i].fieldNumber);
            }
        }
        nameColumn[0] = findColumn(headings, NAME_COLUMN_HEADING, null);
        return columns;
    }

    private static int findColumn(String[] headings, String name, String number) {
        for (int j = 0; j < headings.length; j++) {
            String heading = headings[j].trim();
            if ((name != null && heading.equalsIgnoreCase(name.trim())) || heading.equals(number)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * @param items the items of a single CSV line
     * @return name to value for each item of the form name=value (split at the first '=', name
     *         trimmed); other items are left out
     */
    public static Map<String, String> parseSingleLineFormat(String[] items) {
        Map<String, String> map = new HashMap<String, String>();
        for (String item : items) {
            int equals = item.indexOf('=');
            if (equals > 0) {
                map.put(item.substring(0, equals).trim(), item.substring(equals + 1));
            }
        }
        return map;
    }
}
