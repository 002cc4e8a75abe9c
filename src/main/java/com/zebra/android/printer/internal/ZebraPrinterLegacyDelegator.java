/*
 * Presents an SDK printer through the legacy ZebraPrinter interface. The constructor builds the
 * file, format, graphics and tools helpers once on the same SDK printer, and it sets the control
 * language and card readers from the language that printer reports. The getters then return those
 * cached objects, while getCurrentStatus builds a new status object on each call.
 * getConvertedNewPrinter hands back the wrapped SDK printer for code that needs the newer API.
 */
package com.zebra.android.printer.internal;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.FileUtil;
import com.zebra.android.printer.FormatUtil;
import com.zebra.android.printer.GraphicsUtil;
import com.zebra.android.printer.MagCardReader;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.android.printer.PrinterStatus;
import com.zebra.android.printer.SmartcardReader;
import com.zebra.android.printer.ToolsUtil;
import com.zebra.android.printer.ZebraPrinter;

public class ZebraPrinterLegacyDelegator implements ZebraPrinter {

	private com.zebra.sdk.printer.ZebraPrinter newPrinter;
	
	/**
	 * Fixed at construction and never refreshed, so a later language change on the printer is not
	 * reflected here.
	 */
	private PrinterLanguage printerControlLanguage;
	private GraphicsUtil graphicsUtilLegacy;
	private FormatUtil  formatUtilLegacy;
	private ToolsUtil toolsUtil;
	
	private FileUtil fileUtilLegacy;
	
	private MagCardReader magCardReader;
	private SmartcardReader smartcardReader;
	
	public ZebraPrinterLegacyDelegator(com.zebra.sdk.printer.ZebraPrinter newStylePrinter)
	{
		newPrinter = newStylePrinter;
		
		fileUtilLegacy = new FileUtilLegacy(newPrinter);
		formatUtilLegacy = new FormatUtilLegacy(newPrinter);
		graphicsUtilLegacy = new GraphicsUtilLegacy(newPrinter);
		toolsUtil = new ToolsUtilLegacy(newPrinter);
		
		// Only ZPL is tested for. Any other reported language gets both card readers and is
		// recorded as CPCL. For a ZPL printer, getMagCardReader and getSmartcardReader return
		// null, so callers must check before use.
		if (this.newPrinter.getPrinterControlLanguage() == com.zebra.sdk.printer.PrinterLanguage.ZPL)
		{
			printerControlLanguage = PrinterLanguage.ZPL;
			magCardReader = null;
			smartcardReader = null;		
		}
		else
		{
			magCardReader = new MagCardReaderLegacy(newPrinter);
			smartcardReader = new SmartcardReaderLegacy(newPrinter);
			printerControlLanguage = PrinterLanguage.CPCL;
		}		
	}
	
	@Override
	public com.zebra.sdk.printer.ZebraPrinter getConvertedNewPrinter() {
		// Returns the wrapped SDK printer itself, the same object every helper uses.
		return newPrinter;
	}
	
	public PrinterStatus getCurrentStatus() throws ZebraPrinterConnectionException {

		// A new PrinterStatusLegacy is made for each call, so nothing is cached between calls.
		return new PrinterStatusLegacy().getOldStatus(newPrinter);
	}

	public FileUtil getFileUtil()
	{
		return fileUtilLegacy;
	}
	
	public FormatUtil getFormatUtil() {
		return formatUtilLegacy;
	}

	public GraphicsUtil getGraphicsUtil() {
		return graphicsUtilLegacy;
	}

	public MagCardReader getMagCardReader() {
		return magCardReader;
	}

	public PrinterLanguage getPrinterControlLanguage() {
		return printerControlLanguage;
	}
	
	public SmartcardReader getSmartcardReader() {
		return smartcardReader;
	}
	
	public ToolsUtil getToolsUtil() {
		return toolsUtil;
	}
}
