package com.zebra.sdk.comm.internal;

import java.io.IOException;

/**
 * Knows how to reach one printer over one transport and hands back a connected socket.
 */
public interface ZebraConnector {

    /**
     * Connects to the printer.
     *
     * @return the connected socket
     * @throws IOException if the printer cannot be reached
     */
    public ZebraSocket open() throws IOException;
}
