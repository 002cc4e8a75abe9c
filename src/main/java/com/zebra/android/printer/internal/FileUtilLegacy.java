package com.zebra.android.printer.internal;

import com.zebra.android.printer.FileUtil;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Legacy FileUtil, kept on the new-style printer it wraps.
 */
public class FileUtilLegacy implements FileUtil {

	private ZebraPrinter newTypePrinter;

	public FileUtilLegacy(ZebraPrinter newPrinter) {
		this.newTypePrinter = newPrinter;
	}
}
