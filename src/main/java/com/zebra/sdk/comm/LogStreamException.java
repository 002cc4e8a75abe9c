package com.zebra.sdk.comm;

/**
 * Signals that data written to a connection could not be copied to its write-log stream.
 */
public class LogStreamException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public LogStreamException(String message) {
        super(message);
    }
}
