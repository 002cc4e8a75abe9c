package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;

/**
 * A TCP connection to a printer's status channel (port 9200 by default), which answers JSON
 * settings and status queries ({@code {}{"name":null}}) but takes no print data.
 */
public class TcpStatusConnection extends TcpConnection implements StatusConnectionWithWriteLogging {

    /**
     * The default status port of a printer.
     */
    public static final int DEFAULT_STATUS_TCP_PORT = 9200;

    /**
     * @param address the IP address or host name of the printer
     * @param port the status port
     */
    public TcpStatusConnection(String address, int port) {
        super(address, port);
    }

    /**
     * @param address the IP address or host name of the printer
     * @param port the status port
     * @param maxTimeoutForRead the time to wait for a reply to start, in ms
     * @param timeToWaitForMoreData the silence that ends a reply, in ms
     */
    public TcpStatusConnection(String address, int port, int maxTimeoutForRead, int timeToWaitForMoreData) {
        super(address, port, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Builds the connection from a description such as "TCP_STATUS:192.168.1.5:9200".
     */
    protected TcpStatusConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        super(connectionInfo);
    }

    @Override
    protected String getConnectionBuilderPrefix() {
        return "TCP_STATUS";
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_STATUS_TCP_PORT;
    }
}
