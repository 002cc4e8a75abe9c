package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.printer.FirmwareUpdateHandlerBase;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.util.internal.FileUtilities;

import java.io.InputStream;

/**
 * The DownloadFirmwarePrinterOperation is responsible for downloading firmware to the printer
 * over its printing channel.
 */
public class DownloadFirmwarePrinterOperation extends PrinterOperationBase<Void> {

	/**
	 * Serializable Unique ID.
	 */
	private static final long serialVersionUID = -856246879624951690L;

	/**
	 * The stream is read here but not closed by this class.
	 */
	private InputStream firmwareInputStream;
	private int fileSize;
	private FirmwareUpdateHandlerBase handler;

	/**
	 * Create DownloadFirmwarePrinterOperation operation.
	 * 
	 * @param connection The connection.
	 * @param firmwareInputStream The input stream of the firmware.
	 * @param fileSize The file size.
	 * @param printerLanguage The language of the printer.
	 * @param firmwareUpdateHandler Updates progress and such during firmware download.
	 */
	public DownloadFirmwarePrinterOperation(Connection connection, InputStream firmwareInputStream, int fileSize, PrinterLanguage printerLanguage, FirmwareUpdateHandlerBase firmwareUpdateHandler) {
		super(connection, printerLanguage);
		this.firmwareInputStream = firmwareInputStream;
		this.fileSize = fileSize;
		handler = firmwareUpdateHandler;
	}
	
	/**
	 * Firmware goes only over an open printing channel. A status connection is refused before the
	 * open check.
	 */
	private void isOkToProceed() throws ConnectionException {
		if (connection instanceof StatusConnection) {
			throw new ConnectionException("Cannot download firmware over status channel");
		}
		if (!connection.isConnected()) {
			throw new ConnectionException("The connection is not an open printing channel");
		}
	}

	/**
	 * Sends fileSize bytes in chunks and reports progress through the handler. It then signals
	 * completion and closes the connection, so the connection cannot be reused afterwards.
	 */
	private void updateFirmwareUnconditionallyNoReconnect()
	{
		ProgressMonitor progressMonitor = new ProgressMonitor() {
			
			@Override
			public void updateProgress(int progressInBytes, int totalSizeInBytes) {
				handler.progressUpdate(progressInBytes, totalSizeInBytes);
			}
		};

		FileUtilities.sendFileContentsInChunks(connection, progressMonitor, firmwareInputStream, fileSize);
		handler.firmwareDownloadComplete();
		
		connection.close();
	}
	
	/**
	 * Executes the Command, for downloading the firmware to the printer.
	 *
	 * @return Void
	 * @throws ConnectionException Thrown if the connection fails.
	 */
	@Override
	public Void execute() throws ConnectionException {
		selectProperChannel();
		isOkToProceed();
		updateFirmwareUnconditionallyNoReconnect();
		return null;
	}
	
	/**
	 * Always takes the printing channel of a multichannel connection, even when its status channel
	 * is open. Any other connection is kept as it is, so a plain status connection then fails
	 * isOkToProceed.
	 */
	protected void selectProperChannel()
	{
		if (connection instanceof MultichannelConnection) {
			MultichannelConnection multichannel = (MultichannelConnection) connection;
			this.connection = multichannel.getPrintingChannel();
		}	
	}
}
