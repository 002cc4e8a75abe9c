package com.zebra.sdk.comm;

/**
 * Marks a connection to a printer's status channel, which carries JSON settings and status
 * queries but no print data.
 */
public interface StatusConnection extends Connection {
}
