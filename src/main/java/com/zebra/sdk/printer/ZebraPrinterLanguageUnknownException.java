package com.zebra.sdk.printer;

/**
 * Thrown when the control language of a printer cannot be determined.
 */
public class ZebraPrinterLanguageUnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
