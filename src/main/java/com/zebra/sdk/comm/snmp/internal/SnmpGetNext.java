package com.zebra.sdk.comm.snmp.internal;

import o3.a_2;

import p3.p_2;

public class SnmpGetNext extends SnmpV1{

	private int timeout;
	 
	public SnmpGetNext(String host, SnmpPreferences snmpPreferences) {
		super(host, snmpPreferences.getCommunityNameGet(), snmpPreferences.getMaxRetries());
		this.timeout = snmpPreferences.getTimeoutGet();
	}
	
	
	public void init(String oid) {
		
        // A null or malformed OID throws IllegalArgumentException here, before any PDU exists.
        if (!isWellFormedOid(oid)) {
            return;
        }
        
        // The flag is reset so that sendRequest() will send the new PDU; only the PDU class
        // differs from SnmpGet.
        setPduInFlight(false);
        p_2 myPdu = new a_2(getContext());
        myPdu.s(formTimeOut(this.timeout, this.maxRetries));
        myPdu.a(oid);
        setPdu(myPdu);
	}

}
