package com.zebra.sdk.comm;

/**
 * Signals a failure while talking to a printer: opening, writing, reading or closing a connection.
 * It is unchecked, so the Connection methods that declare nothing can still report it and their
 * callers can catch it directly.
 */
public class ConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public ConnectionException(String message) {
        super(message);
    }

    /**
     * @param message the description of the failure
     * @param cause the underlying exception
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the underlying exception
     */
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
