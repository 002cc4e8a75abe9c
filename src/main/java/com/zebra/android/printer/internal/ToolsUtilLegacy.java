/*
 * Legacy ToolsUtil that forwards calibration, configuration-label printing, reset, restoring
 * defaults and raw command sending to the SDK printer given at construction. Each method makes
 * exactly one call on that printer. A ConnectionException from that call becomes a
 * ZebraPrinterConnectionException carrying only its localized message, so callers of the legacy
 * API deal with one exception type.
 */
package com.zebra.android.printer.internal;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.ToolsUtil;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;

public class ToolsUtilLegacy implements ToolsUtil {

	/**
	 * In ZebraPrinterLegacyDelegator this is the same SDK printer shared by the file, format and
	 * graphics helpers.
	 */
	private ZebraPrinter newTypePrinter;
	
	public ToolsUtilLegacy(ZebraPrinter newPrinter) {
		this.newTypePrinter = newPrinter;
	}

	public void calibrate() throws ZebraPrinterConnectionException {
		try {
			newTypePrinter.calibrate();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	public void printConfigurationLabel() throws ZebraPrinterConnectionException {
		try {
			newTypePrinter.printConfigurationLabel();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}		
	}

	public void reset() throws ZebraPrinterConnectionException {
		try {
			newTypePrinter.reset();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	public void restoreDefaults() throws ZebraPrinterConnectionException {
		try {
			newTypePrinter.restoreDefaults();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	/**
	 * The command text is passed through unchanged; nothing is appended or converted here.
	 */
	public void sendCommand(String command) throws ZebraPrinterConnectionException {
		try {
			newTypePrinter.sendCommand(command);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

}
