/*
 * Declares printer maintenance actions: calibration, a configuration label, reset, restoring
 * defaults and sending a raw command string. Each can fail with the legacy connection exception.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;

/**
 * Legacy printer tools.
 */
public interface ToolsUtil {

	public void calibrate() throws ZebraPrinterConnectionException;

	public void printConfigurationLabel() throws ZebraPrinterConnectionException;

	public void reset() throws ZebraPrinterConnectionException;

	public void restoreDefaults() throws ZebraPrinterConnectionException;

	public void sendCommand(String command) throws ZebraPrinterConnectionException;
}
