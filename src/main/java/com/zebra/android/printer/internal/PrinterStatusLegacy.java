/*
 * Lets other classes reach PrinterStatus.convertStatuses through getOldStatus, building a legacy
 * status object from an SDK printer.
 */
package com.zebra.android.printer.internal;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;

public class PrinterStatusLegacy extends PrinterStatus {

	public PrinterStatusLegacy() {
		// The instance is built with a null argument; the status that callers use is whatever
		// getOldStatus returns.
		super(null);
	}
	
	public PrinterStatus getOldStatus(ZebraPrinter newTypePrinter) throws ZebraPrinterConnectionException
	{
		return super.convertStatuses(newTypePrinter);
	}

}
