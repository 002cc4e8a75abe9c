/*
 * Keeps a snapshot of printer status in public fields, which convertStatuses fills from the
 * new-style printer's current status. The constructor ignores its printer argument, so the fields
 * hold false and 0 until convertStatuses runs.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Legacy printer status: the new-style printer's current status, copied into the legacy fields.
 */
public abstract class PrinterStatus {

	public boolean isHeadCold;
	public boolean isHeadOpen;
	public boolean isHeadTooHot;
	public boolean isPaperOut;
	public boolean isPartialFormatInProgress;
	public boolean isPaused;
	public boolean isReceiveBufferFull;
	public boolean isRibbonOut;
	public int labelLengthInDots;
	public int labelsRemainingInBatch;
	public int numberOfFormatsInReceiveBuffer;

	protected PrinterStatus(ZebraPrinter printer) {
	}

	/**
	 * Queries the printer once, so all eleven fields come from one status reading. On a connection
	 * failure no field changes, and the legacy exception carries only the localized message, not
	 * the cause. Returns this so the call can be chained.
	 */
	protected PrinterStatus convertStatuses(ZebraPrinter printer) throws ZebraPrinterConnectionException {
		com.zebra.sdk.printer.PrinterStatus status;
		try {
			status = printer.getCurrentStatus();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
		isHeadCold = status.isHeadCold;
		isHeadOpen = status.isHeadOpen;
		isHeadTooHot = status.isHeadTooHot;
		isPaperOut = status.isPaperOut;
		isPartialFormatInProgress = status.isPartialFormatInProgress;
		isPaused = status.isPaused;
		isReceiveBufferFull = status.isReceiveBufferFull;
		isRibbonOut = status.isRibbonOut;
		labelLengthInDots = status.labelLengthInDots;
		labelsRemainingInBatch = status.labelsRemainingInBatch;
		numberOfFormatsInReceiveBuffer = status.numberOfFormatsInReceiveBuffer;
		return this;
	}
}
