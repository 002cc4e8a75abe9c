package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.printer.PrinterLanguage;

/**
 * Base of the printer operations: the connection to work on and the printer's language.
 *
 * @param <T> the result type of the operation
 */
public abstract class PrinterOperationBase<T> implements PrinterOperation<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses may replace it with the channel they choose.
     */
    protected Connection connection;
    protected PrinterLanguage printerLanguage;

    public PrinterOperationBase(Connection connection, PrinterLanguage printerLanguage) {
        this.connection = connection;
        this.printerLanguage = printerLanguage;
    }

    /**
     * Moves a multichannel connection to its status channel when that is open. Otherwise the connection is kept; a
     * multichannel connection then works over its printing channel.
     */
    protected void selectStatusChannelIfOpen() {
        if (connection instanceof MultichannelConnection) {
            MultichannelConnection multichannel = (MultichannelConnection) connection;
            if (multichannel.getStatusChannel().isConnected()) {
                connection = multichannel.getStatusChannel();
            }
        }
    }

    /**
     * True when the printer is in line print mode and the connection is not a status channel, where only SGD is
     * understood, not JSON.
     */
    protected boolean isPrintingChannelInLineMode() {
        return printerLanguage == PrinterLanguage.LINE_PRINT && !(connection instanceof StatusConnection);
    }
}
