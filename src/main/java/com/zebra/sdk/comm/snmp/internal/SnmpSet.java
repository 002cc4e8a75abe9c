package com.zebra.sdk.comm.snmp.internal;

import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.Pdu;

public class SnmpSet extends SnmpV1 {
	
	private int timeout;
	
	
	/**
	 * Leaves timeout at 0, so formTimeOut falls back to default_retry_interval. The community is
	 * "public" with 5 retries.
	 */
	public SnmpSet(String host) {
		super(host);
	}
	
	public SnmpSet(String host, SnmpPreferences snmpPreferences) {
		super(host, snmpPreferences.getCommunityNameSet(), snmpPreferences.getMaxRetries());
		this.timeout = snmpPreferences.getTimeoutSet();
	}
	
	/**
     * Initialise this SnmpRequest for a set operation.
     * 
     * @param oid A String representation of an Oid
     * @param value the SNMP value (an AsnObject) to set
     *
     */
	public void init(String oid, Object value) {
		
	    if (!isWellFormedOid(oid)) {
	        return;
	    }
	    Pdu thePdu = new OneSetPdu(getContext());
        setPduInFlight(false);
        
        thePdu.setRetryIntervals(formTimeOut(this.timeout, this.maxRetries));
        // The value must be an AsnObject; any other object fails this cast with ClassCastException.
        thePdu.addOid(oid, (AsnObject)value);
        setPdu(thePdu);
	}
}
