/*
 * Adapts a printer Connection to an InputStream that reads one character at a time, waits for late
 * data up to a time limit, and ends after a terminator sequence. Subclasses pick the terminator by
 * implementing setTerminatorBasedOnData, which read calls for each received byte before the
 * termination check.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.util.internal.Sleeper;

import java.io.IOException;
import java.io.InputStream;

abstract public class PrinterConnectionInputStreamBase extends InputStream {

        private Connection printerConnection = null;
        private long maxTimeToWaitForMoreData;
        /**
         * Set at construction and on each received byte; the wait limit counts from here, not from
         * the start of a read call.
         */
        private long lastDataReceivedTime = 0;
        protected String terminator = null;
        /**
         * Sliding window holding at most the newest terminator-length characters.
         */
        private StringBuffer terminationQueue = null;
        private boolean endStreamOnNextRead = false;

    /**
     * Constructor.
     *
     * @param inPrinterConnection
     *            Initialized connection to the printer to be used as an input stream.
     */
    public PrinterConnectionInputStreamBase(Connection inPrinterConnection, long inMaxTimeToWaitForMoreData) {
        printerConnection = inPrinterConnection;
        maxTimeToWaitForMoreData = inMaxTimeToWaitForMoreData;

        terminator = null;
        terminationQueue = new StringBuffer();
        lastDataReceivedTime = System.currentTimeMillis();
    }

    abstract protected void setTerminatorBasedOnData(int in);

    private void handleTerminationOfStream(char in) {
        if(null != terminator) {
            // Example with a CR LF terminator: the window keeps the two newest characters and
            // matches once they are CR then LF.
            if (terminationQueue.length() >= terminator.length()) {
                terminationQueue.deleteCharAt(0);
            }
            terminationQueue.append(in);

            if(terminator.equals(terminationQueue.toString())) {
                endStreamOnNextRead = true;
            }
        }
    }

    /**
     * This is the implementation of the read method for an
     * InputStream, this is used to read the printer responses
     * based on the terminator and the time allowed to pass
     * between data packets
     *
     */
    @Override
    public int read() throws IOException {
        // The character that completes the terminator is still returned; only the following read
        // reports end of stream.
        if(endStreamOnNextRead) {
            return -1;
        }

        try {
            int returnData;
            long timeSinceStartOfRead;
            // Polls readChar every 50 ms; with a 500 ms limit and no data, -1 is returned about
            // 500 ms after the last received byte.
            do
            {
                returnData = printerConnection.readChar();
                timeSinceStartOfRead = System.currentTimeMillis() - lastDataReceivedTime;
                if(returnData != -1) {
                    lastDataReceivedTime = System.currentTimeMillis();
                    setTerminatorBasedOnData(returnData);
                    handleTerminationOfStream((char)returnData);
                } else {
                    Sleeper.sleep(50);
                }

            } while(returnData == -1 && timeSinceStartOfRead < maxTimeToWaitForMoreData);
            return returnData;
        } catch (ConnectionException e) {
            // ConnectionException is rethrown as IOException to fit the InputStream contract.
            throw new IOException(e.getLocalizedMessage());
        }
    }

}
