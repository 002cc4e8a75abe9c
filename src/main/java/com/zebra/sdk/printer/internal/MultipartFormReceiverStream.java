package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;

/**
 * Reads a multipart form reply from the printer. The first line of the reply is the boundary
 * delimiter {@code --<boundary>}; the stream ends after the closing delimiter
 * {@code --<boundary>--\r\n}.
 */
public class MultipartFormReceiverStream extends PrinterConnectionInputStreamBase {

    private StringBuilder firstLine = new StringBuilder();

    /**
     * @param connection an open connection to the printer
     * @param maxTimeToWaitForMoreData the longest gap between bytes, in milliseconds
     */
    public MultipartFormReceiverStream(Connection connection, long maxTimeToWaitForMoreData) {
        super(connection, maxTimeToWaitForMoreData);
    }

    @Override
    protected void setTerminatorBasedOnData(int in) {
        if (terminator != null) {
            return;
        }
        if (in == '\n' || in == '\r') {
            // The first line ends here (line breaks before it are skipped).
            if (firstLine.length() > 0) {
                terminator = firstLine + "--\r\n";
            }
        } else {
            firstLine.append((char) in);
        }
    }
}
