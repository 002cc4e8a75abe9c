/*
 * Builds legacy ZebraPrinter objects by taking the new-style Connection out of a legacy
 * connection, creating an SDK printer on it and wrapping that printer in
 * ZebraPrinterLegacyDelegator. Two overloads let the SDK factory choose the printer, by its own
 * detection or by model prefixes, and translate its connection and unknown-language exceptions
 * into the legacy types by message. The third overload skips detection and picks the
 * implementation from the language the caller passes.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.internal.ZebraPrinterLegacyDelegator;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.internal.ZebraPrinterCpcl;
import com.zebra.sdk.printer.internal.ZebraPrinterZpl;

public class ZebraPrinterFactory {

	private ZebraPrinterFactory() {
	} 
	
	public static ZebraPrinter getInstance(ZebraPrinterConnection conn) throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
		
		try {
			com.zebra.sdk.printer.ZebraPrinter newTypePrinter = com.zebra.sdk.printer.ZebraPrinterFactory.getInstance(conn.getConvertedNewStyleConnection());
			return new ZebraPrinterLegacyDelegator(newTypePrinter);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		} catch (com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException e) {
			throw new ZebraPrinterLanguageUnknownException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Declares no checked exceptions because no SDK factory call is made; the caller's language
	 * decides the printer type.
	 */
	public static ZebraPrinter getInstance(PrinterLanguage lang, ZebraPrinterConnection conn) {
		
		
		ZebraPrinter printer = null;
		
		// Only CPCL selects the CPCL printer. Any other value, including ZPL or null, takes the
		// else branch; for example, lang = null yields a ZebraPrinterZpl.
		if (PrinterLanguage.CPCL == lang) 
		{
			// The CPCL constructor is given the language explicitly, while the ZPL one takes only
			// the connection.
			ZebraPrinterCpcl newTypePrinter = new ZebraPrinterCpcl(conn.getConvertedNewStyleConnection(), com.zebra.sdk.printer.PrinterLanguage.CPCL);
			printer = new ZebraPrinterLegacyDelegator(newTypePrinter);
			return printer;
		}
		else
		{
			ZebraPrinterZpl newTypePrinter = new ZebraPrinterZpl(conn.getConvertedNewStyleConnection());
			printer = new ZebraPrinterLegacyDelegator(newTypePrinter);
			return printer;
		}
	}
	
	/**
	 * The model prefixes go to the SDK factory unchanged; its two failure types are mapped exactly
	 * as in the one-argument overload.
	 */
	public static ZebraPrinter getInstance(String[] modelPrefixes, ZebraPrinterConnection connection) throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
		try {
			com.zebra.sdk.printer.ZebraPrinter newTypePrinter =  com.zebra.sdk.printer.ZebraPrinterFactory.getInstance(modelPrefixes, connection.getConvertedNewStyleConnection());
			return new ZebraPrinterLegacyDelegator(newTypePrinter);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		} catch (com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException e) {
			throw new ZebraPrinterLanguageUnknownException(e.getLocalizedMessage());
		}
	}
}
