package com.zebra.sdk.comm.snmp.internal;

import p3.f_2;
import p3.p_2;
import p3.q_2;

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
     * @param value the SNMP value (an f_2) to set
     *
     */
	public void init(String oid, Object value) {
		
	    if (!isWellFormedOid(oid)) {
	        return;
	    }
	    p_2 thePdu = new q_2(getContext());
        setPduInFlight(false);
        
        thePdu.s(formTimeOut(this.timeout, this.maxRetries));
        // The value must be an f_2; any other object fails this cast with ClassCastException.
        thePdu.b(oid, (f_2)value);
        setPdu(thePdu);
	}
}
