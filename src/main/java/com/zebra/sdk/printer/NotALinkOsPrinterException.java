package com.zebra.sdk.printer;

/**
 * Thrown when an operation needs a Link-OS printer and the printer is not one.
 */
public class NotALinkOsPrinterException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotALinkOsPrinterException() {
        super("The printer is not a Link-OS printer");
    }
}
