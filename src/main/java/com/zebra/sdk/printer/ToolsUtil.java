package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.io.UnsupportedEncodingException;

/**
 * Provides functions that interact with the printer's configuration: calibration, reset, etc, or allows printing a configuration label.
 */
public interface ToolsUtil {

	/**
	 * Resets the printer.
	 *
	 * @throws ConnectionException
	 */
	void reset() throws ConnectionException;

	/**
	 * Sends the printer calibration command to the printer.  The command sent
	 * depends on the connected printer.
	 *
	 * @throws ConnectionException
	 */
	void calibrate() throws ConnectionException;

	/**
	 * Causes a configuration label of the printer to be printed out.
	 *
	 * @throws ConnectionException
	 */
	void printConfigurationLabel() throws ConnectionException;

	/**
	 * Restores a printer's configuration to its factory default settings.
	 *
	 * @throws ConnectionException
	 */
	void restoreDefaults() throws ConnectionException;

	/**
	 * Sends an untranslated (RAW) command to the printer.  The
	 * commands are untranslated, so the RAW command should be checked beforehand for
	 * the language of the connected printer.
	 *
	 * @param command Raw command string to be used
	 */
	void sendCommand(String command);

	/**
	 * Sends an untranslated (RAW) command to the printer using the specified encoding.  The
	 * commands are untranslated, so the RAW command should be checked beforehand for the
	 * language of the connected printer.
	 *
	 * @param command Raw command string to be used
	 * @param encoding The character encoding to convert the command string into a byte array
	 *
	 * @throws UnsupportedEncodingException - if the encoding is not supported.
	 */
	void sendCommand(String command, String encoding) throws UnsupportedEncodingException;
}
