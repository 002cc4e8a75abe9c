package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;

/**
 * An input stream over a printer connection that ends after a fixed terminator, or when no data
 * arrives within the allowed gap.
 */
public class PrinterConnectionInputStream extends PrinterConnectionInputStreamBase {

    /**
     * @param connection an open connection to the printer
     * @param maxTimeToWaitForMoreData the longest gap between bytes, in milliseconds
     * @param terminator the text that ends the stream; it is still returned
     */
    public PrinterConnectionInputStream(Connection connection, long maxTimeToWaitForMoreData, String terminator) {
        super(connection, maxTimeToWaitForMoreData);
        this.terminator = terminator;
    }

    @Override
    protected void setTerminatorBasedOnData(int in) {
        // The terminator is fixed.
    }
}
