/*
 * Sends fixed ZPL command strings for directory and network configuration labels over the stored
 * connection, and hands clock setting to ClockSetter together with the stored printer language.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.operations.internal.ClockSetter;
import com.zebra.sdk.util.internal.ZPLUtilities;

public class ToolsUtilLinkOsHelper
{
	Connection connection;

	PrinterLanguage printerLanguage;

	public ToolsUtilLinkOsHelper(Connection connection,PrinterLanguage printerLanguage)
	{
		this.connection = connection;
		this.printerLanguage = printerLanguage;
	}

	public void printDirectoryLabel()
	{
		connection.write(ZPLUtilities.PRINTER_DIRECTORY_LABEL.getBytes());
	}

	public void printNetworkConfigurationLabel()
	{
		connection.write(ZPLUtilities.PRINTER_NETWORK_CONFIG_LABEL.getBytes());
	}

	/**
	 * The date string goes unchanged to ClockSetter, and any checked exception from execute
	 * propagates to the caller.
	 */
	public void setClock(String date) throws ConnectionException, ZebraIllegalArgumentException
	{
		new ClockSetter(date,connection,printerLanguage).execute();
	}
}
