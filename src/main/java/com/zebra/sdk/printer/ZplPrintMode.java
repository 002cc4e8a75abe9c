package com.zebra.sdk.printer;

/**
 * The print mode a printer reports in its {@code ~HS} host status (second line, sixth field).
 */
public enum ZplPrintMode {
    REWIND('0'),
    PEEL_OFF('1'),
    TEAR_OFF('2'),
    CUTTER('3'),
    APPLICATOR('4'),
    DELAYED_CUT('5'),
    LINERLESS_PEEL('6'),
    LINERLESS_REWIND('7'),
    PARTIAL_CUTTER('8'),
    RFID('9'),
    KIOSK('K'),
    UNKNOWN('?');

    private final char code;

    ZplPrintMode(char code) {
        this.code = code;
    }

    /**
     * @param code the mode character of the host status
     * @return the mode, or UNKNOWN for any other character
     */
    public static ZplPrintMode fromCode(char code) {
        for (ZplPrintMode mode : values()) {
            if (mode.code == Character.toUpperCase(code)) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
