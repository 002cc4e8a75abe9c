/*
 * Declares smartcard access for closing the reader, sending a command and reading the card's
 * answer-to-reset, with link failures reported as the legacy connection exception.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;

/**
 * Legacy smartcard reader of a CPCL printer.
 */
public interface SmartcardReader {

	public void close() throws ZebraPrinterConnectionException;

	public byte[] doCommand(String cmd) throws ZebraPrinterConnectionException;

	public byte[] getATR() throws ZebraPrinterConnectionException;
}
