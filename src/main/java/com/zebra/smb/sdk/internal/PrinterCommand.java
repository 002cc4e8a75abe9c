package com.zebra.smb.sdk.internal;

import com.zebra.smb.sdk.Connection;

import java.io.OutputStream;

/**
 * A command that can be sent over a Connection. The byte[] overloads return the whole response,
 * and the OutputStream overloads write the response to the given stream instead. The overloads
 * without timeout arguments fall back to the connection's own read timeout and wait-for-more-data
 * settings. When an ending string is given, reading continues until that terminator appears.
 */
public interface PrinterCommand {

	/**
	 * Sends the command to printer and obtains the data until the command
	 * completes.
	 */
	public byte[] sendAndWaitForResponse(Connection connection);

	/**
	 * Sends the command to printer and obtains the data until the command
	 * completes.
	 * 
	 * @param maxTimeoutForRead
	 *            - Maximum time to wait for the read
	 * @param timeToWaitForMoreData
	 *            - After reading data once, the time to wait before read for
	 *            more data
	 */
	public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData);

	/**
	 * Sends the command to printer and obtains the data until the command
	 * completes.
	 * 
	 * @param maxTimeoutForRead
	 *            - Maximum time to wait for the read
	 * @param timeToWaitForMoreData
	 *            - After reading data once, the time to wait before read for
	 *            more data
	 * @param ending
	 *            - The terminating string that should be found before stopping
	 *            the read.
	 */
	public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData,
			String ending);

	/**
	 * Sends the command to the printer and returns the response on the
	 * OutputStream.
	 */
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection);

	/**
	 * Sends the command to the printer and returns the data through the
	 * OutputStream until the command completes.
	 * 
	 * @param maxTimeoutForRead
	 *            - Maximum time to wait for the read
	 * @param timeToWaitForMoreData
	 *            - After reading data once, the time to wait before read for
	 *            more data
	 */
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection, int maxTimeoutForRead,
			int timeToWaitForMoreData, String ending);
}
