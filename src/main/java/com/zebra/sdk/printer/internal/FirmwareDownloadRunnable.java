package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.FileUtil;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.printer.FirmwareUpdateHandlerBase;
import com.zebra.sdk.printer.ZebraPrinterFactory;

/**
 * This Runnable is responsible for sending a firmware file to the printer.
 */
public class FirmwareDownloadRunnable implements Runnable {

    private Connection zebraPrinterConnection;
    private String firmwareFilePath;
    private Exception exceptionCaughtDuringRun;
    private FirmwareUpdateHandlerBase handler;

    /**
     * Constructs to initialize with parameters from <code>updateFirmware</code>.
     * 
     * @param zebraPrinterConnection
     *            Initiate this instance from the call to
     *            <code>updateFirmware</code>.
     * @param firmwareFilePath
     *            Initiate this instance from the call to
     *            <code>updateFirmware</code>.
     */
    public FirmwareDownloadRunnable(Connection zebraPrinterConnection, String firmwareFilePath, FirmwareUpdateHandlerBase handler) {
        this.zebraPrinterConnection = zebraPrinterConnection;
        this.firmwareFilePath = firmwareFilePath;
        this.exceptionCaughtDuringRun = null;
        this.handler = handler;
    }

    /**
     * Sends the file down the connection (used for TCP connections).
     */
    public void run() {
        try {
            FileUtil fileUtil = ZebraPrinterFactory.getInstance(zebraPrinterConnection);
            // Runs on the download thread; progress callbacks reach the handler on this thread.
            fileUtil.sendFileContents(firmwareFilePath, 
                    new ProgressMonitor() {
                        // This method will be called by the file util instance as it sends the file to the printer.
                        // Route the progress up the chain to the handler for the updater.
                        public void updateProgress(int currentBytes, int fileTotalBytes) {
                            handler.progressUpdate(currentBytes, fileTotalBytes);
                        }
            });
        } catch (Exception e) {
            // run cannot throw checked exceptions. The failure is kept so the waiting caller can
            // check exceptionOccured once the thread ends.
            exceptionCaughtDuringRun = e;

            // Closed on failure so the connection is not left open after an aborted send. A
            // failure to close is ignored.
            if (zebraPrinterConnection.isConnected()) {
                try {
                    zebraPrinterConnection.close();
                } catch (ConnectionException closeException) {
                    // Just close the connection if we can.
                }
            }
        }
    }

    public boolean exceptionOccured() {
        return exceptionCaughtDuringRun != null;
    }

    public String getExceptionMessage() {
        // Only meaningful after exceptionOccured has returned true.
        return exceptionCaughtDuringRun.getMessage();
    }
}
