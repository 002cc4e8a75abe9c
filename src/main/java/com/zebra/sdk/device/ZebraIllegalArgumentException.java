package com.zebra.sdk.device;

/**
 * Thrown when an argument, or data read from a device, is not valid.
 */
public class ZebraIllegalArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
