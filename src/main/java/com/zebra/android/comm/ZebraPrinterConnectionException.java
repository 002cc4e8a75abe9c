package com.zebra.android.comm;

/**
 * Legacy form of a connection failure; it carries only the message of the new-style exception.
 */
public class ZebraPrinterConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraPrinterConnectionException(String message) {
		super(message);
	}
}
