package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.ToolsUtil;
import com.zebra.sdk.util.internal.ZPLUtilities;

import java.io.UnsupportedEncodingException;

/**
 * All commands are written with the platform default charset through getBytes(). The connection is
 * owned by the caller.
 */
public class ToolsUtilZpl implements ToolsUtil
{
	protected Connection connection;

	public ToolsUtilZpl(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * Attempts to calibrate a Zebra printer that is located using the provided connection.
	 */
	public void calibrate()
	{
		connection.write(ZPLUtilities.PRINTER_CALIBRATE.getBytes());
	}

	/**
	 * Sends a configuration label to the printer.
	 */
	public void printConfigurationLabel()
	{
		connection.write(ZPLUtilities.PRINTER_CONFIG_LABEL.getBytes());
	}

	/**
	 * Attempts to send a printer reset message to the printer that is located using the provided connection.
	 */
	public void reset()
	{
		connection.write(ZPLUtilities.PRINTER_RESET.getBytes());
	}

	/**
	 * Attempts to set the printer to its factory default settings.
	 */
	public void restoreDefaults()
	{
		connection.write(ZPLUtilities.PRINTER_RESTORE_DEFAULTS.getBytes());
	}

	public void sendCommand(String command)
	{
		// A null command is silently ignored and nothing is written.
		if (command != null)
		{
			connection.write(command.getBytes());
		}
	}

	public void sendCommand(String command, String charset) throws UnsupportedEncodingException
	{
		if (command != null)
		{
			// An unknown charset name throws UnsupportedEncodingException before anything is
			// written.
			connection.write(command.getBytes(charset));
		}
	}
}
