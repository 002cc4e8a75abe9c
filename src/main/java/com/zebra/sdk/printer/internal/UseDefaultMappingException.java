package com.zebra.sdk.printer.internal;

/**
 * Thrown when the first CSV line does not name every variable field, so the fields take the
 * columns in order.
 */
public class UseDefaultMappingException extends Exception {

    private static final long serialVersionUID = 1L;

    public UseDefaultMappingException(String message) {
        super(message);
    }
}
