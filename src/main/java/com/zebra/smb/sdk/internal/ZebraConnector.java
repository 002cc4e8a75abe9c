package com.zebra.smb.sdk.internal;

/**
 * Opens a connection to a destination and returns its ZebraSocket.
 */
public interface ZebraConnector {

	/**
	 * Connects the socket to the destination.
	 */
	public ZebraSocket open();

}
