package com.zebra.sdk.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class acts as an addition to the {@link TcpConnection} class.  It
 * digests a multichannel (2 port) receipt printer setup, as opposed to the
 * single channel setup which TcpConnection uses. Unlike single channel
 * TcpConnection, MultichannelTcpConnection is able to read status/setting
 * information from a printer while simultaneously printing.
 *
 */
public abstract class MultichannelConnection implements ConnectionWithWriteLogging {

    /**
     * Printing channel. Subclasses must assign it and settings before any method runs, since every
     * method dereferences them without a null check.
     */
    protected ConnectionWithWriteLogging raw;
    /**
     * Status channel. Write, read and send calls never go through it.
     */
    protected StatusConnectionWithWriteLogging settings;

    /**
     * Leaves raw and settings null; the subclass constructor fills them.
     */
    protected MultichannelConnection() {

    }

    /**
     * Write and send calls only work on the printing channel, so they are refused when just the
     * status channel is open. With both channels closed the check passes and the call reaches raw
     * unchanged.
     */
    private void throwIfOnlyStatusOpen() {
        if (!raw.isConnected() && settings.isConnected()) {
            throw sneakyThrow(new ConnectionException("Operation cannot be performed with only the status channel open"));
        }
    }

    /**
     * @see ConnectionWithWriteLogging#addWriteLogStream(OutputStream)
     */
    @Override
    public void addWriteLogStream(OutputStream outputStream) {
        // One log stream records writes from both channels.
        raw.addWriteLogStream(outputStream);
        settings.addWriteLogStream(outputStream);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#bytesAvailable()
     */
    @Override
    public int bytesAvailable() {
        // Reads (bytesAvailable, read, readChar, waitForData) always use the printing channel and
        // are not guarded by throwIfOnlyStatusOpen().
        return raw.bytesAvailable();
    }

    /**
     * @see com.zebra.sdk.comm.Connection#close()
     */
    @Override
    public void close() {
        raw.close();
        settings.close();
    }

    /**
     * Closes the connection to printing channel, if one is open.
     *
     * @see StatusConnection
     *
     */
    public void closePrintingChannel() {
        raw.close();
    }

    /**
     * Closes the connection to status channel, if one is open.
     *
     * @see StatusConnection
     *
     */
    public void closeStatusChannel() {
        settings.close();
    }

    /**
     * @see Connection#getConnectionReestablisher(long)
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long maxWaitMilliInclusive) throws ConnectionException {
        // The reestablisher comes from the printing channel alone; subclasses may override this.
        return raw.getConnectionReestablisher(maxWaitMilliInclusive);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#getMaxTimeoutForRead()
     */
    @Override
    public int getMaxTimeoutForRead() {
        // Reports only the printing channel's value. The status channel holds a different one when
        // constructed with separate status timeouts, until setMaxTimeoutForRead() aligns them.
        return raw.getMaxTimeoutForRead();
    }

    /**
     * Return a Connection Object that represents the printing channel.
     */
    public Connection getPrintingChannel() {
        return raw;
    }

    /**
     * Return a StatusConnection Object that represents the status channel.
     */
    public StatusConnection getStatusChannel() {
        return settings;
    }

    /**
     * @see com.zebra.sdk.comm.Connection#getTimeToWaitForMoreData()
     */
    @Override
    public int getTimeToWaitForMoreData() {
        return raw.getTimeToWaitForMoreData();
    }

    /**
     * Indicates whether the printing channel or the status channel appears to be open.
     *
     * @return whether or not this {@code Connection} appears to be open.
     */
    @Override
    public boolean isConnected() {
        // True if either channel is open, so a true result does not mean writes are possible.
        return raw.isConnected() || settings.isConnected();
    }

    /**
     * Opens the printing channel and the status channel.
     *
     * This method will throw an exception if neither channel can be opened.
     */
    @Override
    public void open() {
        boolean isAtLeastOneChannelOpen = false;
        // A ConnectionException arrives undeclared and can only be caught as Exception. It is
        // swallowed and other exceptions are rethrown. Unlike the Bluetooth subclass, the status
        // channel opens straight after the printing channel with no pause.
        try {
            openPrintingChannel();
            isAtLeastOneChannelOpen = true;
        } catch(Exception e) {
            //a channel that fails with a ConnectionException is ignored
            if (!(e instanceof ConnectionException)) {
                throw e;
            }
        }

        try {
            openStatusChannel();
            isAtLeastOneChannelOpen = true;

        } catch(Exception e) {
            //a channel that fails with a ConnectionException is ignored
            if (!(e instanceof ConnectionException)) {
                throw e;
            }
        }

        // Thrown only when both channels failed; their causes are not attached.
        if(!isAtLeastOneChannelOpen){
            throw sneakyThrow(new ConnectionException("Could not open connection"));
        }
    }

    /**
     * Opens the printing channel.
     *
     * This method will throw an exception if the connection cannot be made.
     */
    public void openPrintingChannel() {
        raw.open();
    }

    /**
     * Opens the status channel.
     *
     * This method will throw an exception if the connection cannot be made.
     */
    public void openStatusChannel() {
        settings.open();
    }

    /**
     * @see Connection#read(OutputStream)
     */
    @Override
    public void read(OutputStream out) throws ConnectionException {
        this.raw.read(out);
    }

    /**
     * @see Connection#read()
     */
    @Override
    public byte[] read() throws ConnectionException{
        return this.raw.read();
    }

    /**
     * @see com.zebra.sdk.comm.Connection#readChar()
     */
    @Override
    public int readChar() {
        return raw.readChar();
    }

    /**
     * @see com.zebra.sdk.comm.Connection#sendAndWaitForResponse(OutputStream, InputStream, int, int, String)
     */
    @Override
    public void sendAndWaitForResponse(OutputStream outputStream, InputStream inputStream, int timeout, int timeBetweenReads, String endOfResponseDataPattern) throws ConnectionException {
        throwIfOnlyStatusOpen();
        raw.sendAndWaitForResponse(outputStream, inputStream, timeout, timeBetweenReads, endOfResponseDataPattern);
    }

    /**
     * Interface method defined in {@link Connection}. See parent interface documentation for details.
     */
    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int timeout, int timeBetweenReads, String endOfResponseDataPattern) throws ConnectionException {
        throwIfOnlyStatusOpen();
        return raw.sendAndWaitForResponse(data, timeout, timeBetweenReads, endOfResponseDataPattern);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#sendAndWaitForValidResponse(OutputStream, InputStream, int, int, ResponseValidator)
     */
    @Override
    public void sendAndWaitForValidResponse(OutputStream outputStream, InputStream inputStream,
                                            int timeout, int timeBetweenReads, ResponseValidator validator)
            throws ConnectionException {
      throwIfOnlyStatusOpen();
      raw.sendAndWaitForValidResponse(outputStream, inputStream, timeout, timeBetweenReads, validator);
    }

    @Override
    public byte[] sendAndWaitForValidResponse(byte[] data, int timeout, int timeBetweenReads,
        ResponseValidator validator) throws ConnectionException {
      throwIfOnlyStatusOpen();
      return raw.sendAndWaitForValidResponse(data, timeout, timeBetweenReads, validator);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#setMaxTimeoutForRead(int)
     */
    @Override
    public void setMaxTimeoutForRead(int maxTimeoutForRead) {
        // Both channels get the same value, as in setTimeToWaitForMoreData().
        raw.setMaxTimeoutForRead(maxTimeoutForRead);
        settings.setMaxTimeoutForRead(maxTimeoutForRead);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#setTimeToWaitForMoreData(int)
     */
    @Override
    public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
        raw.setTimeToWaitForMoreData(timeToWaitForMoreData);
        settings.setTimeToWaitForMoreData(timeToWaitForMoreData);
    }

    @Override
    public void waitForData(int maxWait) {
        raw.waitForData(maxWait);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#write(InputStream)
     */
    @Override
    public void write(InputStream inputStream) {
        throwIfOnlyStatusOpen();
        raw.write(inputStream);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#write(byte[])
     */
    @Override
    public void write(byte[] data) {
        throwIfOnlyStatusOpen();
        raw.write(data);
    }

    /**
     * @see com.zebra.sdk.comm.Connection#write(byte[], int, int)
     */
    @Override
    public void write(byte[] data, int offset, int length) {
        throwIfOnlyStatusOpen();
        raw.write(data, offset, length);
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, letting a checked exception through
        // without a throws clause.
        throw (T) thrown;
    }

}
