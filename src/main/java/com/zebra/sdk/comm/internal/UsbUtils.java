package com.zebra.sdk.comm.internal;

import java.util.Locale;
import java.util.Map;

/**
 * Reads USB device attributes into a map: the device path and the fields of the IEEE 1284 device
 * ID ("MFG:...;MDL:...;SN:...;CMD:...;").
 */
public class UsbUtils {

    private UsbUtils() {
    }

    /**
     * @param connectionAttributes the device's attributes; may be null when they could not be read
     * @return true for a card printer
     */
    public static boolean isCardPrinter(Map<String, String> connectionAttributes) {
        return connectionAttributes != null && isZMotifPrinter(connectionAttributes);
    }

    /**
     * Stores the device path (UsbDevice.getDeviceName(), for example "/dev/bus/usb/001/002") as
     * ADDRESS.
     */
    public static void addSymbolicNameAttributesToMap(String devPathInSystem, Map<String, String> map) {
        map.put("ADDRESS", devPathInSystem);
    }

    /**
     * Stores every "KEY:VALUE" field of an IEEE 1284 device ID under its own key, and the usual
     * fields also under common names: MFG (MFG, MANUFACTURER), MODEL (MDL, MODEL), SERIAL_NUMBER
     * (SN, SERN, SERIALNUMBER) and CMD (CMD, COMMAND SET).
     */
    public static void addDeviceIdAttributesToMap(Map<String, String> map, String deviceId) {
        if (deviceId == null) {
            return;
        }
        for (String field : deviceId.split(";")) {
            int colon = field.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = field.substring(0, colon).trim();
            String value = field.substring(colon + 1).trim();
            map.put(key, value);

            String upperKey = key.toUpperCase(Locale.US);
            if (upperKey.equals("MFG") || upperKey.equals("MANUFACTURER")) {
                map.put("MFG", value);
            } else if (upperKey.equals("MDL") || upperKey.equals("MODEL")) {
                map.put("MODEL", value);
            } else if (upperKey.equals("SN") || upperKey.equals("SERN") || upperKey.equals("SERIALNUMBER")) {
                map.put("SERIAL_NUMBER", value);
            } else if (upperKey.equals("CMD") || upperKey.equals("COMMAND SET")) {
                map.put("CMD", value);
            }
        }
    }

    /**
     * @return true when the model or the command set names the card printer family this method is
     *         named after
     */
    public static boolean isZMotifPrinter(Map<String, String> map) {
        return containsIgnoreCase(map.get("MODEL"), "zmotif") || containsIgnoreCase(map.get("CMD"), "zmotif");
    }

    /**
     * The tree gives no encoding for these serial numbers, so the value is returned as reported.
     */
    public static String decodeZmotifSerialNumber(String serialNumber) {
        return serialNumber;
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase(Locale.US).contains(part);
    }
}
