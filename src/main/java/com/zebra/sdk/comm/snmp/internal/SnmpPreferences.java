package com.zebra.sdk.comm.snmp.internal;

import com.zebra.sdk.comm.internal.ConnectionAttributes;

/**
 * Settings of SNMP requests: community names, number of attempts and timeouts.
 */
public class SnmpPreferences {

    private String communityNameGet = "public";
    private String communityNameSet = "public";
    /** Number of attempts per request. */
    private int maxRetries = 3;
    /** Seconds a get request may take over all its attempts. */
    private int timeoutGet = 3;
    /** Seconds a set request may take over all its attempts. */
    private int timeoutSet = 3;

    public SnmpPreferences() {
    }

    /**
     * @param connectionAttributes the attributes whose community names are used
     */
    public SnmpPreferences(ConnectionAttributes connectionAttributes) {
        this.communityNameGet = connectionAttributes.snmpGetCommunityName;
        this.communityNameSet = connectionAttributes.snmpSetCommunityName;
    }

    public String getCommunityNameGet() {
        return communityNameGet;
    }

    public void setCommunityNameGet(String communityNameGet) {
        this.communityNameGet = communityNameGet;
    }

    public String getCommunityNameSet() {
        return communityNameSet;
    }

    public void setCommunityNameSet(String communityNameSet) {
        this.communityNameSet = communityNameSet;
    }

    /**
     * @return the number of attempts per request
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @return the time a get request may take, in seconds
     */
    public int getTimeoutGet() {
        return timeoutGet;
    }

    /**
     * @return the time a set request may take, in seconds
     */
    public int getTimeoutSet() {
        return timeoutSet;
    }
}
