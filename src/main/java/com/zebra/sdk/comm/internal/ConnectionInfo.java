package com.zebra.sdk.comm.internal;

/**
 * Carries a connection description string (for example "TCP:192.168.1.5:9100" or
 * "BT:00:11:22:33:44:55") to the connection classes that try to understand it.
 */
public class ConnectionInfo {

    private final String myData;

    /**
     * @param myData the description string
     */
    public ConnectionInfo(String myData) {
        this.myData = myData;
    }

    /**
     * @return the description string
     */
    public String getMyData() {
        return myData;
    }
}
