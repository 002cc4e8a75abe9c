package com.zebra.android.printer;

/**
 * Legacy form of the failure to tell the printer's control language.
 */
public class ZebraPrinterLanguageUnknownException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraPrinterLanguageUnknownException(String message) {
		super(message);
	}
}
