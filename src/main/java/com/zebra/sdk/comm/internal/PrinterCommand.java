package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.OutputStream;

/**
 * A fixed command that is sent to a printer and answered by it.
 */
public interface PrinterCommand {

    /**
     * Sends the command and reads the reply with the connection's own timeouts.
     */
    public byte[] sendAndWaitForResponse(Connection connection) throws ConnectionException;

    /**
     * Sends the command and reads the reply with the given timeouts.
     */
    public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData) throws ConnectionException;

    /**
     * Sends the command and reads the reply with the given timeouts, stopping early once the
     * reply ends with expectedResponse (null: timeouts only).
     */
    public byte[] sendAndWaitForResponse(Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData, String expectedResponse) throws ConnectionException;

    /**
     * Sends the command and writes the reply to outputStream, with the connection's own timeouts.
     */
    public void sendAndWaitForResponse(OutputStream outputStream, Connection connection) throws ConnectionException;

    /**
     * Sends the command and writes the reply to outputStream, with the given timeouts and
     * terminator.
     */
    public void sendAndWaitForResponse(OutputStream outputStream, Connection connection, int maxTimeoutForRead, int timeToWaitForMoreData, String expectedResponse) throws ConnectionException;
}
