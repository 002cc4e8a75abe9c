/*
 * Legacy smart card reader backed by the SDK SmartcardReaderImpl. Each method makes one call on
 * that reader and rethrows its ConnectionException as ZebraPrinterConnectionException, keeping
 * only the message. ZebraPrinterLegacyDelegator creates this class only for printers whose
 * language is not ZPL.
 */
package com.zebra.android.printer.internal;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.SmartcardReader;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.internal.SmartcardReaderImpl;

public class SmartcardReaderLegacy implements SmartcardReader {

	private com.zebra.sdk.device.SmartcardReader newTypeSmartcardReader;
	
	public SmartcardReaderLegacy(ZebraPrinter newTypePrinter)
	{
		// The SDK reader is created only when the printer reports CPCL. Otherwise the field stays
		// null, and the methods below have no reader to call.
		if (newTypePrinter.getPrinterControlLanguage() == PrinterLanguage.CPCL)
		{
			newTypeSmartcardReader = new SmartcardReaderImpl(newTypePrinter);
		}
	}
	
	public void close() throws ZebraPrinterConnectionException {
		try {
			newTypeSmartcardReader.close();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	public byte[] doCommand(String cmd) throws ZebraPrinterConnectionException {
		try {
			// The reply bytes from the SDK reader are returned as is, with no parsing here.
			return newTypeSmartcardReader.doCommand(cmd);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	public byte[] getATR() throws ZebraPrinterConnectionException {
		try {
			return newTypeSmartcardReader.getATR();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

}
