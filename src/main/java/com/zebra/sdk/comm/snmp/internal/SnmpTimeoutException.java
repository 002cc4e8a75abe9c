package com.zebra.sdk.comm.snmp.internal;

/**
 * Signals that an SNMP request got no reply in time.
 */
public class SnmpTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnmpTimeoutException() {
        super();
    }
}
