package com.zebra.sdk.comm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream link to a printer over one transport (TCP, Bluetooth RFCOMM, USB).
 */
public interface ZebraSocket {

    /**
     * Establishes the link.
     *
     * @throws IOException if the link cannot be made
     */
    public void connect() throws IOException;

    /**
     * Releases the link.
     *
     * @throws IOException if closing fails
     */
    public void close() throws IOException;

    /**
     * @return the stream of bytes sent by the printer
     * @throws IOException if the link has no stream
     */
    public InputStream getInputStream() throws IOException;

    /**
     * @return the stream of bytes sent to the printer
     * @throws IOException if the link has no stream
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * @param milliseconds how long a single blocking read may wait, where the transport supports it
     */
    public void setReadTimeout(int milliseconds);
}
