package com.zebra.sdk.printer.discovery;

/**
 * Signals that a discovery packet could not be decoded.
 */
public class DiscoveryPacketDecodeException extends DiscoveryException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public DiscoveryPacketDecodeException(String message) {
        super(message);
    }
}
