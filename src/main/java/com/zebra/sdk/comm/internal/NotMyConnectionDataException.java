package com.zebra.sdk.comm.internal;

/**
 * Thrown by a connection's ConnectionInfo constructor when the description string is not one it
 * understands, so the builder can try the next connection type.
 */
public class NotMyConnectionDataException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the refusal
     */
    public NotMyConnectionDataException(String message) {
        super(message);
    }
}
