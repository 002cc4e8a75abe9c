package com.zebra.sdk.comm.snmp.internal;

/**
 * Signals that an SNMP request gave no value for its OID (an error reply or no binding).
 */
public class OidNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public OidNotFoundException() {
        super();
    }

    /**
     * @param message the description of the failure
     */
    public OidNotFoundException(String message) {
        super(message);
    }
}
