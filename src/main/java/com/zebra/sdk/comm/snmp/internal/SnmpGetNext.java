/*
 * Builds an SNMP v1 GET-NEXT request, which asks for the entry after the given OID, using the get
 * community name, retry count and get timeout.
 */
package com.zebra.sdk.comm.snmp.internal;

import uk.co.westhawk.snmp.pdu.OneGetNextPdu;

import uk.co.westhawk.snmp.stack.Pdu;

public class SnmpGetNext extends SnmpV1{

	private int timeout;
	 
	public SnmpGetNext(String host, SnmpPreferences snmpPreferences) {
		super(host, snmpPreferences.getCommunityNameGet(), snmpPreferences.getMaxRetries());
		this.timeout = snmpPreferences.getTimeoutGet();
	}
	
	
	public void init(String oid) {
		
        // A null or malformed OID throws IllegalArgumentException from isWellFormedOid, leaving
        // the PDU unchanged.
        if (!isWellFormedOid(oid)) {
            return;
        }
        
        setPduInFlight(false);
        Pdu myPdu = new OneGetNextPdu(getContext());
        myPdu.setRetryIntervals(formTimeOut(this.timeout, this.maxRetries));
        myPdu.addOid(oid);
        setPdu(myPdu);
	}

}
