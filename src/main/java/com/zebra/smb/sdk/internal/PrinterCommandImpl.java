/*
 * Sends one fixed command string over a Connection. Shorter overloads fill in the connection's
 * default read timeouts and a null ending, then delegate to the longer ones. Byte-array variants
 * return the response, and stream variants write it to the caller's OutputStream.
 */
package com.zebra.smb.sdk.internal;

import com.zebra.smb.sdk.Connection;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

public class PrinterCommandImpl implements PrinterCommand {

	private String command;

	public PrinterCommandImpl(String command) {
		this.command = command;
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection) {
		return sendAndWaitForResponse(connection, connection.getMaxTimeoutForRead(),
				connection.getTimeToWaitForMoreData());
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData) {
		return sendAndWaitForResponse(connection, maxTimeoutForRead, timeToWaitForMoreData, null);
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData,
			String ending) {
		// getBytes uses the platform default charset and is called again on every send.
		return connection.sendAndWaitForResponse(this.command.getBytes(), maxTimeoutForRead, timeToWaitForMoreData,
				ending);
	}

	@Override
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection) {
		// Unlike the other stream overload, this one delegates to the connection's
		// sendAndWaitForValidResponse, using its default timeouts and no ending.
		connection.sendAndWaitForValidResponse(outputStream, new ByteArrayInputStream(this.command.getBytes()),
				connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
	}

	@Override
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection, int maxTimeoutForRead,
			int timeToWaitForMoreData, String ending) {
		connection.sendAndWaitForResponse(outputStream, new ByteArrayInputStream(this.command.getBytes()),
				maxTimeoutForRead, timeToWaitForMoreData, ending);
	}

}
