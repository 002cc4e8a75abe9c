/*
 * Static factory that chooses a printer implementation by language and builds Link-OS printers
 * through LinkOsPrinterCreatorSgdOrJson. When no language is given, it detects one by reading
 * appl.name over SGD on a selected, open connection. A reply that matches one of the given version
 * prefixes means CPCL; any other reply means ZPL. CPCL and line print map to ZebraPrinterCpcl, and
 * every other language maps to ZebraPrinterZpl.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.settings.internal.ConnectionUtil;
import com.zebra.sdk.util.internal.CPCLUtilities;
import com.zebra.sdk.util.internal.StringUtilities;

public class ZebraPrinterFactoryHelper
{
	/**
	 * Blocks instantiation, since every member is static.
	 */
	private ZebraPrinterFactoryHelper()
	{

	}

	public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer) throws ConnectionException
	{
		// A ZebraPrinterCpcl instance yields null here, whatever language it stores.
		return printer instanceof ZebraPrinterCpcl ? null : new LinkOsPrinterCreatorSgdOrJson(printer.getPrinterControlLanguage()).create(printer);
	}

	public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer, LinkOsInformation linkOsInfo) throws ConnectionException
	{
		return new LinkOsPrinterCreatorSgdOrJson(linkOsInfo).create(printer);
	}

	public static ZebraPrinterLinkOs createLinkOsPrinter(	ZebraPrinter printer, LinkOsInformation linkOsInfo,	PrinterLanguage printerLanguage) throws ConnectionException
	{
		// Returns null only when the printer is a ZebraPrinterCpcl and its language is CPCL, so a
		// line-print ZebraPrinterCpcl still reaches the creator.
		return printer instanceof ZebraPrinterCpcl && printer.getPrinterControlLanguage() == PrinterLanguage.CPCL ? null : new LinkOsPrinterCreatorSgdOrJson(linkOsInfo, printerLanguage).create(printer);
	}

	public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer,	PrinterLanguage language) throws ConnectionException
	{
		return new LinkOsPrinterCreatorSgdOrJson(language).create(printer);
	}

	private static String getApplNameWithRetries(Connection connection) throws ConnectionException
	{
		String reply = "";
		int i = 0;
		// Retries while the reply is empty, for at most 10 reads, because i++ < 10 passes for i
		// from 0 through 9.
		while (reply.length() == 0 && i++ < 10)
			reply = SGD.GET("appl.name", connection);

		// One more read always follows, and its reply wins when it is non-empty; otherwise the
		// last loop reply is returned. A printer that answers on the first try is therefore
		// queried twice, and one that never answers is queried 11 times.
		String lastReply = SGD.GET("appl.name", connection);
		return lastReply.length() > 0 ? lastReply : reply;
	}

	public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException
	{
		// Uses the CPCL version prefixes to decide between CPCL and ZPL.
		return getInstance(CPCLUtilities.VERSION_PREFIXES, connection);
	}

	/**
	 * This method takes in a connection and returns a
	 * 	ZebraPrinter object for the given printer language.
	 * @param printerLanguage - language to use printer for
	 * @param connection - connection to the printer
	 * @return a ZebraPrinter for the given language
	 */
	public static ZebraPrinter getInstance(PrinterLanguage printerLanguage, Connection connection)
	{
		return getPrinterInstance(connection, printerLanguage);
	}

	public static ZebraPrinter getInstance(String[] versionPrefixes, Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException
	{
		return getInstance(getLanguage(connection, versionPrefixes), connection);
	}

	private static PrinterLanguage getLanguage(Connection connection, String[] versionPrefixes) throws ConnectionException, ZebraPrinterLanguageUnknownException
	{
		PrinterLanguage printerLanguage = PrinterLanguage.ZPL;
		// Detection talks over the connection that ConnectionUtil selects, and that connection
		// must already be open.
		Connection newConnection = ConnectionUtil.selectConnection(connection);
		if (!newConnection.isConnected())
		{
			throw new ConnectionException("Connection is not open.");
		}
		String applName = getApplNameWithRetries(newConnection);
		if (applName.length() == 0)
		{
			// An empty name after all retries means the language cannot be determined.
			throw new ZebraPrinterLanguageUnknownException("");
		}

		if (StringUtilities.doesPrefixExistInArray(versionPrefixes, applName))
		{
			printerLanguage = PrinterLanguage.CPCL;
		}
		return printerLanguage;
	}

	public static ZebraPrinterLinkOs getLinkOsPrinter(Connection connection) throws ConnectionException
	{
		// The cast picks the constructor that takes a PrinterLanguage, because a bare null would
		// also match the LinkOsInformation constructor.
		return new LinkOsPrinterCreatorSgdOrJson((PrinterLanguage) null).create(connection);
	}

	public static ZebraPrinterLinkOs getLinkOsPrinter(Connection connection, LinkOsInformation linkOsInfo) throws ConnectionException
	{
		return new LinkOsPrinterCreatorSgdOrJson(linkOsInfo).create(connection);
	}

	public static ZebraPrinterLinkOs getLinkOsPrinter(	Connection connection, LinkOsInformation linkOsInfo, PrinterLanguage printerLanguage) throws ConnectionException
	{
		return new LinkOsPrinterCreatorSgdOrJson(linkOsInfo, printerLanguage).create(connection);
	}

	public static ZebraPrinterLinkOs getLinkOsPrinter(Connection connection, PrinterLanguage printerLanguage) throws ConnectionException
	{
		return new LinkOsPrinterCreatorSgdOrJson(printerLanguage).create(connection);
	}

	private static ZebraPrinter getPrinterInstance(Connection connection, PrinterLanguage printerLanguage)
	{
		// Any other value, ZPL or null included, produces a ZebraPrinterZpl, which receives no
		// language.
		return printerLanguage == PrinterLanguage.CPCL || printerLanguage == PrinterLanguage.LINE_PRINT ? new ZebraPrinterCpcl(connection, printerLanguage): new ZebraPrinterZpl(connection);
	}
}
