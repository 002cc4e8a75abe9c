package com.zebra.sdk.comm.snmp.internal;

import o3.b_2;

import p3.p_2;

public class SnmpGet extends SnmpV1{

	private int timeout;
	
    public SnmpGet(String host, SnmpPreferences snmpPreferences) {
        super(host, snmpPreferences.getCommunityNameGet(), snmpPreferences.getMaxRetries());
        this.timeout = snmpPreferences.getTimeoutGet();
    }
	
	public void init(String oid) {
		
        // A null or malformed OID throws IllegalArgumentException here, so no PDU is created.
        if (!isWellFormedOid(oid)) {
            return;
        }
        
        // Clearing the flag lets sendRequest() send this new PDU.
        setPduInFlight(false);
        p_2 thePdu = new b_2(getContext());
        thePdu.s(formTimeOut(this.timeout, this.maxRetries));
        thePdu.a(oid);
        setPdu(thePdu);
	}
}
