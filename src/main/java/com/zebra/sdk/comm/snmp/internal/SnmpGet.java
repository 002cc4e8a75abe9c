/*
 * Builds an SNMP v1 GET request for one OID from the get community name, retry count and get
 * timeout; init must run before sendRequest.
 */
package com.zebra.sdk.comm.snmp.internal;

import uk.co.westhawk.snmp.pdu.OneGetPdu;

import uk.co.westhawk.snmp.stack.Pdu;

public class SnmpGet extends SnmpV1{

	private int timeout;
	
    public SnmpGet(String host, SnmpPreferences snmpPreferences) {
        super(host, snmpPreferences.getCommunityNameGet(), snmpPreferences.getMaxRetries());
        this.timeout = snmpPreferences.getTimeoutGet();
    }
	
	public void init(String oid) {
		
        if (!isWellFormedOid(oid)) {
            return;
        }
        
        setPduInFlight(false);
        Pdu thePdu = new OneGetPdu(getContext());
        // A timeout of 6 with 3 retries gives intervals of 2000, 4000 and 6000 ms.
        thePdu.setRetryIntervals(formTimeOut(this.timeout, this.maxRetries));
        thePdu.addOid(oid);
        setPdu(thePdu);
	}
}
