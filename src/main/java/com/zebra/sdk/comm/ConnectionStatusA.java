package com.zebra.sdk.comm;

/**
 * Base of the stream connections that reach a printer's status channel.
 */
public abstract class ConnectionStatusA extends ConnectionA implements StatusConnectionWithWriteLogging {

    protected ConnectionStatusA() {
    }

    /**
     * A status channel is not reestablished on its own; reestablish the printing channel or the
     * multichannel connection that holds it.
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long timeToWaitForConnectionInMilliseconds) throws ConnectionException {
        throw new ConnectionException("Reestablishing a connection is not supported on a status connection");
    }
}
