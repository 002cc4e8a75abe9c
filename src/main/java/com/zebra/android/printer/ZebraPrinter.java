/*
 * Legacy printer interface giving access to per-feature helpers, the current status and the
 * control language, plus the SDK printer behind it through getConvertedNewPrinter.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;

public interface ZebraPrinter 
{
	public com.zebra.sdk.printer.ZebraPrinter getConvertedNewPrinter();
	
	public PrinterStatus getCurrentStatus() throws ZebraPrinterConnectionException;
	public FileUtil getFileUtil();
	public FormatUtil getFormatUtil();
	public GraphicsUtil getGraphicsUtil();
	/**
	 * ZebraPrinterLegacyDelegator returns null here, and from getSmartcardReader, when the printer
	 * uses ZPL.
	 */
	public MagCardReader getMagCardReader();
	public PrinterLanguage getPrinterControlLanguage();
	public ToolsUtil getToolsUtil();
	public SmartcardReader getSmartcardReader();
}
