package uk.co.westhawk.snmp.stack;

/**
 * Signals that an SNMP PDU cannot be sent.
 */
public class PduException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public PduException(String message) {
        super(message);
    }
}
