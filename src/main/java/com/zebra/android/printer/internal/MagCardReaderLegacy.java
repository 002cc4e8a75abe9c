package com.zebra.android.printer.internal;

import com.zebra.android.printer.MagCardReader;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Legacy MagCardReader, kept on the new-style printer it wraps.
 */
public class MagCardReaderLegacy implements MagCardReader {

	private ZebraPrinter newTypePrinter;

	public MagCardReaderLegacy(ZebraPrinter newPrinter) {
		this.newTypePrinter = newPrinter;
	}
}
