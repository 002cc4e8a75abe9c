package com.zebra.android.printer.internal;

import com.zebra.android.printer.GraphicsUtil;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Legacy GraphicsUtil, kept on the new-style printer it wraps.
 */
public class GraphicsUtilLegacy implements GraphicsUtil {

	private ZebraPrinter newTypePrinter;

	public GraphicsUtilLegacy(ZebraPrinter newPrinter) {
		this.newTypePrinter = newPrinter;
	}
}
