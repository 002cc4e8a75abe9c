/*
 * Base printer whose public operations each forward unchanged to one of four helpers: file,
 * format, graphics and tools. The helpers start as null, so a subclass must assign all of them
 * before any forwarding method runs, or the call fails with a NullPointerException. The connection
 * is stored here, and subclasses may replace it. Exceptions thrown by the helpers propagate to the
 * caller unchanged.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.FileUtil;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.FormatUtil;
import com.zebra.sdk.printer.GraphicsUtil;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.ToolsUtil;
import com.zebra.sdk.printer.ZebraPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

abstract public class ZebraPrinterA implements ZebraPrinter
{
	/**
	 * Holds the connection given at construction; getConnection returns whatever is currently
	 * stored, including any replacement a subclass assigns.
	 */
	protected Connection connection;
	/**
	 * Serves both file-name listings, object properties and sending file contents.
	 */
	protected FileUtil fileUtil = null;
	/**
	 * Handles variable-field parsing, stored-format printing and format retrieval.
	 */
	protected FormatUtil formatUtil = null;
	/**
	 * Receives every image printing and storing call, with coordinates and sizes passed untouched.
	 */
	protected GraphicsUtil graphicsUtil = null;
	/**
	 * Backs calibrate, reset, restore defaults, the configuration label and raw command sending.
	 */
	protected ToolsUtil toolsUtil = null;

	protected ZebraPrinterA(Connection connection)
	{
		this.connection = connection;
	}

	public void calibrate() throws ConnectionException {
		this.toolsUtil.calibrate();
	}

	public Connection getConnection()
	{
		return connection;
	}

	public FieldDescriptionData[] getVariableFields(String formatContents) {

		// Parsing happens in the format helper, so the result depends on which helper the subclass
		// installed.
		return this.formatUtil.getVariableFields(formatContents);
	}

	public void printConfigurationLabel() throws ConnectionException {

		this.toolsUtil.printConfigurationLabel();

	}

	public void printImage(ZebraImageI img, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {

		this.graphicsUtil.printImage(img,x,y,width,height,insideFormat);

	}

	public void printImage(String pathName, int x, int y) throws ConnectionException, IOException {

		this.graphicsUtil.printImage(pathName,x,y);

	}

	public void printImage(String pathName, int x, int y, int width,	int height, boolean insideFormat)
			throws ConnectionException, IOException {

		this.graphicsUtil.printImage(pathName,x,y,width,height,insideFormat);
	}

	/**
	 * The four printStoredFormat overloads differ only in whether fields are keyed by number or
	 * given by position, and whether a character encoding is named. All of them pass straight
	 * through.
	 */
	public void printStoredFormat(String formatPath, Map<Integer, String> variableFields) throws ConnectionException {

		this.formatUtil.printStoredFormat(formatPath, variableFields);

	}

	public void printStoredFormat(String formatPath, Map<Integer, String> variableFields, String characterEncoding) throws ConnectionException, UnsupportedEncodingException {
		this.formatUtil.printStoredFormat(formatPath, variableFields, characterEncoding);
	}

	public void printStoredFormat(String formatPath, String[] variableFields) throws ConnectionException {
		this.formatUtil.printStoredFormat(formatPath,variableFields);
	}

	public void printStoredFormat(String formatPath, String[] variableFields, String characterEncoding) throws ConnectionException, UnsupportedEncodingException {
		this.formatUtil.printStoredFormat(formatPath, variableFields, characterEncoding);
	}

	public void reset() throws ConnectionException {

		this.toolsUtil.reset();

	}

	public void restoreDefaults() throws ConnectionException {

		this.toolsUtil.restoreDefaults();

	}

	public String[] retrieveFileNames() throws ConnectionException, ZebraIllegalArgumentException {
		return this.fileUtil.retrieveFileNames();
	}

	public String[] retrieveFileNames(String[] extensions) throws ConnectionException, ZebraIllegalArgumentException {
		return this.fileUtil.retrieveFileNames(extensions);
	}

	/**
	 * Writes the retrieved format into the supplied stream, while the overload below returns it as
	 * bytes.
	 */
	public void retrieveFormatFromPrinter(OutputStream oStream, String formatPath) throws ConnectionException {
		this.formatUtil.retrieveFormatFromPrinter(oStream, formatPath);
	}

	public byte[] retrieveFormatFromPrinter(String formatPath) throws ConnectionException {
		return this.formatUtil.retrieveFormatFromPrinter(formatPath);
	}

	public List<PrinterObjectProperties> retrieveObjectsProperties() throws ConnectionException, ZebraIllegalArgumentException {
		return this.fileUtil.retrieveObjectsProperties();
	}

	/**
	 * The one-argument form leaves the encoding to the tools helper; the two-argument form can
	 * throw UnsupportedEncodingException for an unknown encoding name.
	 */
	public void sendCommand(String command) {
		this.toolsUtil.sendCommand(command);
	}

	public void sendCommand(String command, String characterEncoding) throws UnsupportedEncodingException {
		this.toolsUtil.sendCommand(command, characterEncoding);
	}

	public void sendFileContents(String filePath) throws ConnectionException {
		this.fileUtil.sendFileContents(filePath);
	}

	/**
	 * Same as the overload above, with the progress monitor handed on to the file helper.
	 */
	public void sendFileContents(String filePath, ProgressMonitor progressMonitor) throws ConnectionException {
		this.fileUtil.sendFileContents(filePath, progressMonitor);
	}

	/**
	 * The two storeImage overloads take either an image already in memory or a path to read, and
	 * only the path form adds IOException.
	 */
	public void storeImage(String fileName, ZebraImageI image, int width, int height) 	throws ConnectionException, ZebraIllegalArgumentException {
		this.graphicsUtil.storeImage(fileName, image, width, height);
	}

	public void storeImage(String printerLocation, String imagePath, int maxWidth, int maxHeight) throws ConnectionException, ZebraIllegalArgumentException, IOException {
		this.graphicsUtil.storeImage(printerLocation, imagePath, maxWidth, maxHeight);
	}

}
