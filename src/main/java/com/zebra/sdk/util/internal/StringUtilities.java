package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String helpers for printer replies and discovery data.
 */
public class StringUtilities {

    private StringUtilities() {
    }

    /**
     * Parses one flat JSON object, such as {"device.languages":"zpl"}, into a map. A text value is
     * kept as is, null stays null, a number or boolean becomes its text, and an object or array
     * becomes its JSON text. Anything that is not a JSON object throws IOException.
     */
    public static Map<String, String> convertKeyValueJsonToMap(byte[] json) throws IOException {
        JsonNode root = JacksonObjectMapperFactory.getInstance().readTree(json);
        if (root == null || !root.isObject()) {
            throw new IOException("Not a JSON object");
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            String text;
            if (value.isNull()) {
                text = null;
            } else if (value.isValueNode()) {
                text = value.asText();
            } else {
                text = value.toString();
            }
            map.put(field.getKey(), text);
        }
        return map;
    }

    /**
     * A missing or non-numeric value throws NumberFormatException.
     */
    public static int getIntValueForKey(Map<String, String> map, String key) {
        return Integer.parseInt(map.get(key));
    }

    /**
     * A missing value throws IllegalArgumentException.
     */
    public static String getStringValueForKey(Map<String, String> map, String key) {
        String value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No value for " + key);
        }
        return value;
    }

    /**
     * True when s starts with any non-null prefix of the array; a null array gives false.
     */
    public static boolean doesPrefixExistInArray(String[] prefixes, String s) {
        if (prefixes == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (prefix != null && s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every double quote, so the getvar reply "X123" gives X123.
     */
    public static String stripQuotes(String s) {
        return s.replace("\"", "");
    }
}
