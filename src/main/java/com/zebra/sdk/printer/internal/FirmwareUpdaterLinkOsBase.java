package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.device.FileUtil;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.FirmwareUpdateHandlerBase;
import com.zebra.sdk.printer.FirmwareUpdaterLinkOs;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.util.internal.ReflectionUtil;
import com.zebra.sdk.util.internal.SGDUtilities;
import com.zebra.sdk.util.internal.Sleeper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

/**
 * Firmware updater for Link-OS printers. It sends the file, waits for the reboot, and reconnects
 * through a ConnectionReestablisher.
 */
public class FirmwareUpdaterLinkOsBase implements FirmwareUpdaterLinkOs {
    protected Connection zebraPrinterConnection;
    private String firmwareFilePath;
    /**
     * 600000 ms is 10 minutes. It is the lower bound for every update timeout and the default when
     * none is given.
     */
    private static final int MIN_TIMEOUT_MS = 600000;

    /**
     * The Constructor to initialize the fields.
     * 
     * @param printer
     *            ZebraPrinterLinkOs to be used to create the firmware updater
     *            instance.
     */
    public FirmwareUpdaterLinkOsBase(ZebraPrinterLinkOs printer) {
        this.zebraPrinterConnection = printer.getConnection();
    }

    /**
     * timeoutTimeMilliseconds is an absolute deadline in epoch milliseconds, not a duration. The
     * file is sent on a background thread while a second connection polls host status. A reply
     * while the send is still running is treated as the printer rejecting the firmware.
     */
    private void downloadFwViaThreadAndWaitForFailure(
            long timeoutTimeMilliseconds, FirmwareUpdateHandlerBase handler)
            throws ConnectionException, ZebraIllegalArgumentException {
        // A separate connection to the same address and port, so status can be polled while the
        // main connection carries the file.
        Connection checkHostStatusConnection = ConnectionBuilderInternal.build(getConnectionString());
        
        FirmwareDownloadRunnable fdr = new FirmwareDownloadRunnable(zebraPrinterConnection, firmwareFilePath, handler);
        
        Thread firmwareDownloadThread = new Thread(fdr);
        firmwareDownloadThread.start();
        
        checkHostStatusConnection.open();
        
        // Polls every 2.5 s. The loop stops at the deadline or when the download thread ends. The
        // polling connection is closed however the loop ends.
        try {
            while (System.currentTimeMillis() < timeoutTimeMilliseconds && firmwareDownloadThread.isAlive()) {
                Sleeper.sleep(2500);
                
                // Check the host status
                checkHostStatusConnection.write(SGDUtilities.decorateWithGetCommand("device.host_status").getBytes());
                if (checkHostStatusConnection.read() != null) {
                    // The printer answered while the file was still arriving, so it rejected the firmware: reset it.
                    SGD.SET("device.reset", "", checkHostStatusConnection);
                    
                    throw new ZebraIllegalArgumentException(
                            "Firmware not accepted by printer, rebooting printer.  Please verify firmware is valid.");
                }
            }
        } finally {
            checkHostStatusConnection.close();
        }
        
        // Send failures are rethrown with the message only; the original exception type is lost.
        if (fdr.exceptionOccured()) {
            throw new ConnectionException(fdr.getExceptionMessage());
        }
    }

    /**
     * Determines if the firmware is able to be updated.
     * 
     * @param fwFilePath
     *            Path to the firmware file.
     * @return Is the firmware able to be updated.
     * @throws ConnectionException
     *             If there is an error communicating with the printer.
     * @throws FileNotFoundException
     *             If the file is not found.
     */
    private boolean firmwareVersionsDontMatch(String fwFilePath) throws ConnectionException, FileNotFoundException {
        boolean firmwareVersionsDontMatch;

        // The stream is closed in finally even if the comparison throws. A close failure becomes a
        // ConnectionException, and that replaces any exception from the comparison.
        InputStream printerFwInputStream = new FileInputStream(fwFilePath);
        try {
            firmwareVersionsDontMatch = FirmwareUtil.firmwareVersionsDontMatch(printerFwInputStream, zebraPrinterConnection);
        } finally {
            try {
                // Close the firmware file stream.
                printerFwInputStream.close();
            } catch (IOException ex) {
                throw new ConnectionException(ex.getLocalizedMessage());
            }
        }

        return firmwareVersionsDontMatch;
    }

    /**
     * Determines if the connection is a multichannel connection and returns the status for the connection.
     * @param mcConn Multichannel connection
     * @return true if the status channel of the multichannel connection is the only connection, otherwise false
     */
    private boolean isOnlySettingsChannelOpen(MultichannelConnection mcConn) {
        // True only when the status channel is connected and the printing channel is not.
        return mcConn.getStatusChannel().isConnected() && !mcConn.getPrintingChannel().isConnected();
    }

    /**
     * Checks if the connection is a multichannel connection, if the connection is a default connection or is a multichanbnel connection
     * but the current connecttion only includes the status channel (i.e special cases for multichannel connections on mobile printer), and throws a
     * ConnectionException if this case occurs.
     * @throws ConnectionException If the FW update was passed a multichannel connection and only the settings channel is open
     */
    private void throwExceptionStatusOnly() throws ConnectionException {
        // A multichannel connection passes if its printing channel is open. Any other type passes
        // unless it is a StatusConnection.
        if (zebraPrinterConnection instanceof MultichannelConnection) {
            if (isOnlySettingsChannelOpen((MultichannelConnection)zebraPrinterConnection))
                throw new ConnectionException("Cannot upgrade firmware with only the status channel open");
        }
        else if (zebraPrinterConnection instanceof StatusConnection) {
            throw new ConnectionException("Cannot upgrade firmware on the status channel");
        }
        return;
    }

    private void timeoutCheck(long timeoutTimeMilliseconds) throws TimeoutException {
        if (System.currentTimeMillis() > timeoutTimeMilliseconds) {
            throw new TimeoutException("Firmware downloader timed out waiting for '" + zebraPrinterConnection + "' to come back online");
        }
    }

    private void updateFirmware(String fwFilePath, long timeoutTimeMilliseconds, final FirmwareUpdateHandler handler, boolean overrideCheck) throws ConnectionException, ZebraIllegalArgumentException,
    ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
        // Existence is checked before any printer I/O.
        if (!new File(fwFilePath).exists()) {
            throw new FileNotFoundException(fwFilePath + " does not exist.");
        }
        
        throwExceptionStatusOnly();
        
        // overrideCheck skips the version comparison. When the versions already match, nothing is
        // sent, but the handler still gets the complete and online callbacks.
        if (overrideCheck || firmwareVersionsDontMatch(fwFilePath)) {
            doFwDownload(fwFilePath, timeoutTimeMilliseconds, handler);
        } else {
            handler.firmwareDownloadComplete();
            ZebraPrinterLinkOs newPrinter = ZebraPrinterFactory.getLinkOsPrinter(zebraPrinterConnection);
            String version = FirmwareUtil.getFWVersionFromPrinterConnection(zebraPrinterConnection).trim();
            handler.printerOnline(newPrinter, version);
        }
    }

    protected void doFwDownload(String firmwareFilePath, long timeoutTimeMilliseconds, final FirmwareUpdateHandler handler) 
            throws ConnectionException, ZebraIllegalArgumentException,
            ZebraPrinterLanguageUnknownException, DiscoveryException, TimeoutException {
        // Set connection reestablisher that will run in background while this
        // firmware updates
        ConnectionReestablisher connectionReestablisher = zebraPrinterConnection
                .getConnectionReestablisher(180000);

        // Determine if you are at the minimum timeout and alter it if you are.
        // This prevents false failures.
        if (timeoutTimeMilliseconds < MIN_TIMEOUT_MS) {
            timeoutTimeMilliseconds = MIN_TIMEOUT_MS;
        }

        // Turns the duration into an absolute deadline. A requested 60000 ms is first raised to
        // 600000, giving now + 600000.
        long deadlineMilliseconds = System.currentTimeMillis()
                + timeoutTimeMilliseconds;

        // Captured before the send because the post-download handling depends on them.
        boolean isDriverConnection = ReflectionUtil
                .isDriverConnection(zebraPrinterConnection);
        boolean isUsbConnection = ReflectionUtil
                .isUsbConnection(zebraPrinterConnection);

        this.firmwareFilePath = firmwareFilePath;
        FileUtil fileUtil = null;

        // Plain TCP sends on a background thread with status polling. getConnectionString casts to
        // TcpConnection for the port, so that path relies on isTcpConnection being true. All other
        // connections send on this thread.
        if (isTcpConnection()) {
            downloadFwViaThreadAndWaitForFailure(deadlineMilliseconds,
                    handler);
        } else {

            if (zebraPrinterConnection instanceof MultichannelTcpConnection) {
                fileUtil = ZebraPrinterFactory
                        .getInstance(zebraPrinterConnection);
                ProgressMonitor monitor = new ProgressMonitor() {

                    @Override
                    public void updateProgress(int currentBytes,
                            int fileTotalBytes) {
                        handler.progressUpdate(currentBytes, fileTotalBytes);
                    }
                };

                fileUtil.sendFileContents(firmwareFilePath, monitor);
            } else {
                if (zebraPrinterConnection instanceof MultichannelConnection) {
                    fileUtil = ZebraPrinterFactory
                            .getInstance(zebraPrinterConnection);
                    ProgressMonitor monitor = new ProgressMonitor() {
                        @Override
                        public void updateProgress(int currentBytes,
                                int fileTotalBytes) {
                            handler.progressUpdate(currentBytes, fileTotalBytes);
                        }
                    };
                    fileUtil.sendFileContents(firmwareFilePath, monitor);
                } else {
                    fileUtil = ZebraPrinterFactory
                            .getInstance(zebraPrinterConnection);

                    ProgressMonitor monitor = new ProgressMonitor() {
                        @Override
                        public void updateProgress(int currentBytes,
                                int fileTotalBytes) {
                            handler.progressUpdate(currentBytes, fileTotalBytes);
                        }
                    };
                    fileUtil.sendFileContents(firmwareFilePath, monitor);
                }
            }
        }

        // Reported once the file has been sent, before the printer reboots.
        handler.firmwareDownloadComplete();

        // Driver and USB connections are closed at once, followed by a fixed 90 s wait with no
        // polling. Other connections wait 30 s, poll until the printer stops answering, and only
        // then close.
        if (isDriverConnection || isUsbConnection) {
            zebraPrinterConnection.close();
            Sleeper.sleep(90000);
        } else {
            Sleeper.sleep(30000);
            waitForPrinterToGoOffline(deadlineMilliseconds);
            zebraPrinterConnection.close();
        }

        // Reconnects after the reboot and reports the outcome through the handler.
        connectionReestablisher.reestablishConnection(handler);
    }

    protected String getConnectionAddress() {
        Connection conn = zebraPrinterConnection;
        // A multichannel TCP connection uses its printing channel's address. Other non-TCP types
        // yield an empty string.
        if (!(zebraPrinterConnection instanceof TcpConnection)) {
            if (zebraPrinterConnection instanceof MultichannelTcpConnection) {
                conn = ((MultichannelTcpConnection)zebraPrinterConnection).getPrintingChannel();
            }
            else {
                return "";
            }
            
        }
        return ((TcpConnection) conn).getAddress();
    }

    protected String getConnectionPortNumber() {
        // Only valid when the connection is a TcpConnection; any other type fails the cast.
        return ((TcpConnection) zebraPrinterConnection).getPortNumber();
    }

    protected String getConnectionString() {
        return "TCP:" + getConnectionAddress() + ":" + getConnectionPortNumber();
    }

    protected boolean isTcpConnection() {
        return zebraPrinterConnection instanceof TcpConnection;
    }

    /**
     * Updates the firmware to a specified version with a timeout if updating
     * through TCP IP communication.
     * 
     * @param fwFilePath
     *            Path to the firmware file.
     * @param timeoutTimeMilliseconds
     *            If you are sending firmware over a TCP connection, this is how long we will wait for the printer to
     *            come back online after
     *            reset and for it to determine if the firmware is correct
     * @param handler
     *            A construct for notifying the consumer code of the
     *            status of the firmware update process.
     * @throws ConnectionException
     *             If there is an error communicating with the printer.
     * @throws ZebraIllegalArgumentException
     *             If there is a problem updating the firmware.
     * @throws ZebraPrinterLanguageUnknownException
     *             If there is no way to determine the printer language.
     * @throws DiscoveryException
     *             If the printer cannot be discovered.
     * @throws FileNotFoundException
     *             If the file is not found.
     */
    public void updateFirmware(String fwFilePath, long timeoutTimeMilliseconds, final FirmwareUpdateHandler handler) throws ConnectionException, ZebraIllegalArgumentException,
    ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
        updateFirmware(fwFilePath, timeoutTimeMilliseconds, handler, false);
    }
    
    /**
     * Sends the firmware file to the printer without checking the FW version of the printer.
     * Using this can cause potential date transfer/loss/corruption issues and therefore should be used with caution.
     * 
     * @param fwFilePath
     *              Path to the firmware file.
     * @param timeoutTimeMilliseconds
     *              If you are sending firmware over a TCP connection, this is how long we will wait for the printer to come back 
     *              online after reset and for it to determine if the firmware is correct
     * @param handler
     *              A construct for notifying the consumer code of the status of the firmware update
     * @throws ConnectionException 
     *              If there is an error communicating with the printer.
     * @throws ZebraIllegalArgumentException
     *              If there is a problem updating the firmware.
     * @throws ZebraPrinterLanguageUnknownException
     *              If there is no way to determine the printer language.
     * @throws DiscoveryException
     *              If the printer cannot be discovered.
     * @throws FileNotFoundException 
     *              If the file is not found.
     *              
     * @see FirmwareUpdaterLinkOs#updateFirmwareUnconditionally(String, long, FirmwareUpdateHandler)
     */
    public void updateFirmwareUnconditionally(String fwFilePath, long timeoutTimeMilliseconds, final FirmwareUpdateHandler handler) throws ConnectionException, ZebraIllegalArgumentException,
    ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
        updateFirmware(fwFilePath, timeoutTimeMilliseconds, handler, true);
    }
    
    /**
     * @see FirmwareUpdaterLinkOs#updateFirmwareUnconditionally(String, FirmwareUpdateHandler)
     */
   
    public void updateFirmwareUnconditionally(String fwFilePath, final FirmwareUpdateHandler handler) throws ConnectionException, ZebraIllegalArgumentException,
    ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
        // Without a timeout argument the 10-minute minimum is used.
        updateFirmware(fwFilePath, MIN_TIMEOUT_MS, handler, true);
    }

    /**
     * Updates the firmware to a specified version.
     * 
     * @param fwFilePath
     *            Path to the firmware file.
     * @param handler
     *            A construct for notifying the consumer code of the status of the firmware update.
     * @throws ConnectionException
     *             If there is an error communicating with the printer.
     * @throws ZebraIllegalArgumentException
     *             If there is a problem updating the firmware.
     * @throws ZebraPrinterLanguageUnknownException
     *             If there is no way to determine the printer language.
     * @throws DiscoveryException
     *             If the printer cannot be discovered.
     * @throws FileNotFoundException
     *             If the file is not found.
     */
    public void updateFirmware(String fwFilePath, final FirmwareUpdateHandler handler) throws ConnectionException,
    ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException,
    DiscoveryException, FileNotFoundException, TimeoutException {

        updateFirmware(fwFilePath, MIN_TIMEOUT_MS, handler, false);
    }



    /**
     * Waits for printer to go offline.
     * 
     * @param timeoutTimeMilliseconds
     *            The amount of time in milliseconds to wait for the printer to
     *            go offline before throwing an exception.
     * @throws TimeoutException
     */
    protected void waitForPrinterToGoOffline(long timeoutTimeMilliseconds) throws TimeoutException {
        // Queries appl.name every 5 s with 5 s read timeouts. An empty reply or a connection error
        // counts as offline. The deadline is checked only while the printer still answers, so
        // finding it offline after the deadline still returns normally.
        boolean printerIsOffline = false;

        while (!printerIsOffline) {
            Sleeper.sleep(5000);
            byte[] response = null;

            try {
                response = zebraPrinterConnection.sendAndWaitForResponse(
                        SGDUtilities.decorateWithGetCommand("appl.name")
                        .getBytes(), 5000, 5000, null);

                if (response == null || response.length == 0) {
                    printerIsOffline = true;
                }
            } catch (ConnectionException e) {
                printerIsOffline = true;
            }

            if (!printerIsOffline) {
                timeoutCheck(timeoutTimeMilliseconds);
            }
        }
    }

    /**
     * Records the found printer and marks discovery finished; a later find overwrites the earlier
     * one. isFinished is also set when discovery ends with no printer found.
     */
    private final class SinglePrinterDiscoveryHandler implements DiscoveryHandler {
        public DiscoveredPrinter printer;
        public boolean isFinished = false;

        public void foundPrinter(DiscoveredPrinter printer) {
            this.printer = printer;
            isFinished = true;
        }

        public void discoveryFinished() {
            isFinished = true;
        }

        public void discoveryError(String message) {
            // Nothing to do here...
        }
    }
}
