package com.zebra.sdk.comm.internal;

import java.util.Locale;

/**
 * Bluetooth address helpers.
 */
public class BluetoothHelper {

    private BluetoothHelper() {
    }

    /**
     * Puts a MAC address in the form Android expects, "AA:BB:CC:DD:EE:FF". Input made of exactly 12
     * hex digits, with ':', '-' or '.' separators or none (for example "0011223344aa" from an NFC
     * tag), is rewritten in that form; anything else is returned unchanged.
     *
     * @param macAddress the address as given
     * @return the formatted address
     */
    public static String formatMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        String trimmed = macAddress.trim();
        if (!trimmed.matches("[0-9a-fA-F:.\\-]+")) {
            return macAddress;
        }
        String digits = trimmed.replaceAll("[:.\\-]", "").toUpperCase(Locale.US);
        if (digits.length() != 12) {
            return macAddress;
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                formatted.append(':');
            }
            formatted.append(digits, i, i + 2);
        }
        return formatted.toString();
    }
}
