/*
 * Printer for the CPCL and line-print languages that wires CPCL helpers to one connection and
 * keeps the language it was created with.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;

public class ZebraPrinterCpcl extends ZebraPrinterA
{

	private PrinterLanguage language;
	
	public ZebraPrinterCpcl(Connection conn, PrinterLanguage lang)
	{
		super(conn);
		language = lang;
		
		// All four helpers share the connection passed to the constructor.
		fileUtil = new FileUtilCpcl(conn);
		formatUtil = new FormatUtilCpcl(conn);
		graphicsUtil = new GraphicsUtilCpcl(conn);
		toolsUtil = new ToolsUtilCpcl(conn);
	}

	public PrinterStatus getCurrentStatus() throws ConnectionException
	{
		// Builds a new status object on each call from the current connection.
		return new PrinterStatusCpcl(this.connection);
	}

	public PrinterLanguage getPrinterControlLanguage()
	{
		return this.language;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
		// The helpers are rebuilt so that none of them keeps using the previous connection.
		fileUtil = new FileUtilCpcl(connection);
		formatUtil = new FormatUtilCpcl(connection);
		graphicsUtil = new GraphicsUtilCpcl(connection);
		toolsUtil = new ToolsUtilCpcl(connection);
	}
}
