package com.zebra.sdk.comm;

import java.io.OutputStream;

/**
 * A connection that can copy everything written to it to a log stream.
 */
public interface ConnectionWithWriteLogging extends Connection {

    /**
     * Every byte written to the connection from now on is also written to the given stream.
     *
     * @param outputStream the log stream
     */
    public void addWriteLogStream(OutputStream outputStream);
}
