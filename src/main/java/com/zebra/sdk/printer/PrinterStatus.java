package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

/**
 * The status of a printer, read once when the object is built. Subclasses ask the printer in the
 * language it speaks.
 */
public abstract class PrinterStatus {

    protected Connection printerConnection;

    public boolean isHeadOpen;
    public boolean isHeadCold;
    public boolean isHeadTooHot;
    public boolean isPaperOut;
    public boolean isRibbonOut;
    public boolean isReceiveBufferFull;
    public boolean isPaused;
    public boolean isPartialFormatInProgress;
    public int labelLengthInDots;
    public int numberOfFormatsInReceiveBuffer;
    public int labelsRemainingInBatch;
    public ZplPrintMode printMode;

    /**
     * Reads the status over the connection.
     *
     * @param printerConnection an open connection to the printer
     * @throws ConnectionException if the status could not be read
     */
    public PrinterStatus(Connection printerConnection) throws ConnectionException {
        this.printerConnection = printerConnection;
        updateStatus();
    }

    /**
     * Asks the printer for its status and fills the fields.
     */
    protected abstract void updateStatus() throws ConnectionException;
}
