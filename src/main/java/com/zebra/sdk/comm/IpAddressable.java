package com.zebra.sdk.comm;

/**
 * A connection reached through an IP address and port.
 */
public interface IpAddressable {

    /**
     * @return the address (IP or host name) of the printer
     */
    public String getAddress();

    /**
     * @return the port number, as text (for example "9100")
     */
    public String getPortNumber();
}
