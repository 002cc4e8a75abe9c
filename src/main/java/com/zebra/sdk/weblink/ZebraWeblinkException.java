/*
 * A checked exception for a failed Weblink configuration, made from a message or from the failure
 * that caused it.
 */
package com.zebra.sdk.weblink;

/**
 * Thrown when a Weblink configuration fails.
 */
public class ZebraWeblinkException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZebraWeblinkException(String message) {
        super(message);
    }

    public ZebraWeblinkException(Throwable cause) {
        super(cause);
    }
}
