package com.zebra.sdk.comm.internal;

/**
 * Values kept alongside a connection for the protocols that run beside it (SNMP community names).
 */
public class ConnectionAttributes {

    /** Community name for SNMP get requests. */
    public String snmpGetCommunityName = "public";

    /** Community name for SNMP set requests. */
    public String snmpSetCommunityName = "public";
}
