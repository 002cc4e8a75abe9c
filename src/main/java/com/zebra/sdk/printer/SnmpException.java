package com.zebra.sdk.printer;

/**
 * Thrown when an SNMP request to a printer fails.
 */
public class SnmpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnmpException(String message) {
        super(message);
    }
}
