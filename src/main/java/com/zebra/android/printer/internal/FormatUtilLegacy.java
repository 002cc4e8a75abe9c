package com.zebra.android.printer.internal;

import com.zebra.android.printer.FormatUtil;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Legacy FormatUtil, kept on the new-style printer it wraps.
 */
public class FormatUtilLegacy implements FormatUtil {

	private ZebraPrinter newTypePrinter;

	public FormatUtilLegacy(ZebraPrinter newPrinter) {
		this.newTypePrinter = newPrinter;
	}
}
