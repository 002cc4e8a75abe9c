package com.zebra.sdk.printer.discovery;

/**
 * Signals that a discovery could not be started or carried out.
 */
public class DiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public DiscoveryException(String message) {
        super(message);
    }
}
