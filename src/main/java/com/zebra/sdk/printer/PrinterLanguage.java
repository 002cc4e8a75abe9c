package com.zebra.sdk.printer;

/**
 * The control language of a printer.
 */
public enum PrinterLanguage {
    ZPL,
    CPCL,
    LINE_PRINT;

    /**
     * Reads a {@code device.languages} value, e.g. "hybrid_xml_zpl" gives ZPL and "line_print" gives LINE_PRINT.
     *
     * @param language the value of {@code device.languages}
     * @return the language it names
     * @throws ZebraPrinterLanguageUnknownException if the value is empty, "?" or names no known language
     */
    public static PrinterLanguage getLanguage(String language) throws ZebraPrinterLanguageUnknownException {
        if (language == null || language.trim().isEmpty() || language.trim().equals("?")) {
            throw new ZebraPrinterLanguageUnknownException("Zebra printer language could not be determined");
        }
        String value = language.trim().toLowerCase();
        if (value.contains("zpl")) {
            return ZPL;
        } else if (value.contains("line_print")) {
            return LINE_PRINT;
        } else if (value.contains("cpcl")) {
            return CPCL;
        }
        throw new ZebraPrinterLanguageUnknownException("Unknown printer language: " + language);
    }
}
