/*
 * Wraps one command string and sends its bytes, encoded with the platform default charset by
 * getBytes, over a Connection. The reply is either streamed into an OutputStream or returned as
 * bytes. The shorter overloads fill in the connection's own read timeouts and a null expected
 * response, so every byte-returning overload ends in the four-argument one.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

public class PrinterCommandImpl implements PrinterCommand {
	
	private String command;
	
	public PrinterCommandImpl(String command)  {
		this.command = command;
	}
	
	@Override
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection) throws ConnectionException {
		// Unlike the overload below, this one goes through sendAndWaitForValidResponse with a null
		// validator instead of an expected-response string.
		connection.sendAndWaitForValidResponse(outputStream, new ByteArrayInputStream(command.getBytes()), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
	}

	@Override
	public void sendAndWaitForResponse(OutputStream outputStream, Connection connection, int timeToRetryOnFailToReadMillis, int timeToWaitForMoreData, String expectedResponse) throws ConnectionException {
		connection.sendAndWaitForResponse(outputStream, new ByteArrayInputStream(command.getBytes()), timeToRetryOnFailToReadMillis, timeToWaitForMoreData, expectedResponse);
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection) throws ConnectionException {
		return sendAndWaitForResponse(connection, connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData());
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection, int timeToRetryOnFailToReadMillis, int timeToWaitForMoreData) throws ConnectionException {
		return sendAndWaitForResponse(connection, timeToRetryOnFailToReadMillis, timeToWaitForMoreData, null);
	}

	@Override
	public byte[] sendAndWaitForResponse(Connection connection, int timeToRetryOnFailToReadMillis, int timeToWaitForMoreData, String expectedResponse) throws ConnectionException {
		// A null expectedResponse, as passed by the shorter overloads, is handed to the connection
		// unchanged.
		return connection.sendAndWaitForResponse(this.command.getBytes(), timeToRetryOnFailToReadMillis, timeToWaitForMoreData, expectedResponse);
	}
	
	/**
	 * This method is the same as #sendAndWaitForResponse except it validates the response
	 * as valid JSON string
	 * 
	 * @param connection
	 * @return the response bytes
	 * @throws ConnectionException
	 */
	public byte[] sendAndWaitForValidJsonResponse(Connection connection) throws ConnectionException {
		// Uses the connection's default timeouts and passes a JsonValidator so that the connection
		// checks the reply as JSON.
		return connection.sendAndWaitForValidResponse(this.command.getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());
	}
	
}
