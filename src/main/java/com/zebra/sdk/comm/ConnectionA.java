package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ZebraConnector;
import com.zebra.sdk.comm.internal.ZebraSocket;
import com.zebra.sdk.util.internal.Sleeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the stream connections (TCP, Bluetooth, USB). A subclass supplies the connector that
 * opens its socket; this class opens and closes it, writes in chunks and reads replies.
 * <p>
 * A reply is whatever the printer sends after a request: a read waits up to maxTimeoutForRead ms
 * for the first byte, then goes on until timeToWaitForMoreData ms pass without a new byte, or
 * stops earlier when a terminator or a validator says the reply is complete. Reads poll
 * {@code available()} with short sleeps instead of blocking, because Bluetooth sockets ignore
 * read timeouts and the USB input stream does its bulk transfer in {@code available()}.
 * <p>
 * {@link #read()} returns null when nothing arrived; the sendAndWait methods return an empty array
 * then.
 */
public abstract class ConnectionA implements ConnectionWithWriteLogging {

    /**
     * Bytes written per call to the socket unless a subclass sets another size.
     */
    private static final int DEFAULT_MAX_DATA_TO_WRITE = 4096;

    /**
     * Pause between two polls of the input stream while waiting for data.
     */
    private static final int POLL_INTERVAL_MS = 10;

    private static final int READ_BUFFER_SIZE = 4096;

    protected ZebraConnector zebraConnector;
    protected ZebraSocket commLink;
    protected int maxTimeoutForRead;
    protected int timeToWaitForMoreData;
    protected boolean isConnected = false;

    private InputStream inputStream;
    private OutputStream outputStream;
    private OutputStream writeLogStream;
    private int maxDataToWrite = DEFAULT_MAX_DATA_TO_WRITE;

    protected ConnectionA() {
    }

    @Override
    public void open() {
        if (isConnected) {
            return;
        }
        try {
            commLink = zebraConnector.open();
            inputStream = commLink.getInputStream();
            outputStream = commLink.getOutputStream();
            isConnected = true;
        } catch (Exception e) {
            // Any failure counts, also a runtime one from the platform (a refused Bluetooth
            // permission).
            closeQuietly();
            throw new ConnectionException("Could not connect to device: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!isConnected) {
            return;
        }
        isConnected = false;
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            if (commLink != null) {
                commLink.close();
            }
        } catch (Exception e) {
            // The link is dropped either way.
        }
        commLink = null;
        inputStream = null;
        outputStream = null;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public int getMaxTimeoutForRead() {
        return maxTimeoutForRead;
    }

    @Override
    public int getTimeToWaitForMoreData() {
        return timeToWaitForMoreData;
    }

    @Override
    public void setMaxTimeoutForRead(int maxTimeoutForRead) {
        this.maxTimeoutForRead = maxTimeoutForRead;
    }

    @Override
    public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
        this.timeToWaitForMoreData = timeToWaitForMoreData;
    }

    @Override
    public void addWriteLogStream(OutputStream outputStream) {
        this.writeLogStream = outputStream;
    }

    /**
     * @param maxDataToWrite the number of bytes handed to the socket in one write
     */
    public void setMaxDataToWrite(int maxDataToWrite) {
        this.maxDataToWrite = maxDataToWrite;
    }

    /**
     * @return the number of bytes handed to the socket in one write
     */
    public int getMaxDataToWrite() {
        return maxDataToWrite;
    }

    /**
     * @return the manufacturer of the printer, "" when the transport does not report one
     */
    public String getManufacturer() {
        return "";
    }

    /**
     * @param maxTimeoutForRead how long one blocking read of the socket may wait, in ms
     */
    public void setReadTimeout(int maxTimeoutForRead) {
        if (commLink != null) {
            commLink.setReadTimeout(maxTimeoutForRead);
        }
    }

    @Override
    public void write(byte[] data) {
        // Goes through the three-argument form, which subclasses may override.
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        ensureOpen();
        try {
            int position = offset;
            int end = offset + length;
            while (position < end) {
                int chunk = Math.min(end - position, getMaxDataToWrite());
                outputStream.write(data, position, chunk);
                outputStream.flush();
                position += chunk;
            }
        } catch (IOException e) {
            throw new ConnectionException("Error writing to connection: " + e.getLocalizedMessage(), e);
        }
        if (writeLogStream != null) {
            try {
                writeLogStream.write(data, offset, length);
            } catch (IOException e) {
                throw new LogStreamException("Error writing to log: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void write(InputStream in) {
        ensureOpen();
        byte[] buffer = new byte[getMaxDataToWrite()];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new ConnectionException("Error reading the data to write: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads one reply with this connection's timeouts.
     *
     * @return the bytes received, or null if nothing arrived within maxTimeoutForRead
     */
    @Override
    public byte[] read() throws ConnectionException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        read(reply);
        return reply.size() == 0 ? null : reply.toByteArray();
    }

    @Override
    public void read(OutputStream os) throws ConnectionException {
        readReply(os, maxTimeoutForRead, timeToWaitForMoreData, Integer.MAX_VALUE, null);
    }

    /**
     * Reads up to numberBytesToRead bytes with this connection's timeouts.
     *
     * @return the bytes received (fewer when the printer fell silent, empty when nothing came)
     */
    public byte[] read(int numberBytesToRead) throws ConnectionException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        readReply(reply, maxTimeoutForRead, timeToWaitForMoreData, numberBytesToRead, null);
        return reply.toByteArray();
    }

    /**
     * As {@link #read(int)}; these transports carry no parity, so the flag changes nothing.
     */
    public byte[] read(int numberBytesToRead, boolean disableParityReading) {
        return read(numberBytesToRead);
    }

    @Override
    public int readChar() {
        ensureOpen();
        try {
            if (inputStream.available() > 0) {
                int value = inputStream.read();
                return value < 0 ? -1 : value & 0xFF;
            }
            return -1;
        } catch (IOException e) {
            throw new ConnectionException("Error reading from connection: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int bytesAvailable() {
        ensureOpen();
        try {
            return inputStream.available();
        } catch (IOException e) {
            throw new ConnectionException("Error reading from connection: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void waitForData(int maxTimeout) {
        long start = System.currentTimeMillis();
        while (bytesAvailable() == 0 && System.currentTimeMillis() - start < maxTimeout) {
            Sleeper.sleep(POLL_INTERVAL_MS);
        }
    }

    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator) throws ConnectionException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        sendAndWaitForResponse(reply, new ByteArrayInputStream(data), maxTimeoutForRead, timeToWaitForMoreData, terminator);
        return reply.toByteArray();
    }

    @Override
    public void sendAndWaitForResponse(OutputStream ros, InputStream ris, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator) throws ConnectionException {
        write(ris);
        readReply(ros, maxTimeoutForRead, timeToWaitForMoreData, Integer.MAX_VALUE, terminatorCheck(terminator));
    }

    @Override
    public byte[] sendAndWaitForValidResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, ResponseValidator responseValidator) throws ConnectionException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        sendAndWaitForValidResponse(reply, new ByteArrayInputStream(data), maxTimeoutForRead, timeToWaitForMoreData, responseValidator);
        return reply.toByteArray();
    }

    /**
     * Sends ris and reads until responseValidator accepts the reply. While the reply is not
     * complete the read waits up to maxTimeoutForRead ms for each further piece; a reply still
     * incomplete then is a ConnectionException. A null validator reads as
     * {@link #sendAndWaitForResponse(OutputStream, InputStream, int, int, String)} without a
     * terminator.
     */
    @Override
    public void sendAndWaitForValidResponse(OutputStream ros, InputStream ris, int maxTimeoutForRead, int timeToWaitForMoreData, ResponseValidator responseValidator) throws ConnectionException {
        if (responseValidator == null) {
            sendAndWaitForResponse(ros, ris, maxTimeoutForRead, timeToWaitForMoreData, null);
            return;
        }
        write(ris);
        if (!readReply(ros, maxTimeoutForRead, maxTimeoutForRead, Integer.MAX_VALUE, responseValidator)) {
            throw new ConnectionException("The printer did not send a complete response");
        }
    }

    private static ResponseValidator terminatorCheck(String terminator) {
        if (terminator == null || terminator.isEmpty()) {
            return null;
        }
        final byte[] end = terminator.getBytes(StandardCharsets.UTF_8);
        return new ResponseValidator() {
            @Override
            public boolean isResponseComplete(byte[] response) {
                if (response.length < end.length) {
                    return false;
                }
                for (int i = 0; i < end.length; i++) {
                    if (response[response.length - end.length + i] != end[i]) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Copies the printer's reply to out: waits up to firstDataTimeout ms for the first byte, then
     * ends after quietTimeout ms without a new byte, after limit bytes, or as soon as isComplete
     * accepts everything received so far.
     *
     * @return true if isComplete accepted the reply
     */
    private boolean readReply(OutputStream out, int firstDataTimeout, int quietTimeout, int limit, ResponseValidator isComplete) {
        ensureOpen();
        ByteArrayOutputStream soFar = isComplete != null ? new ByteArrayOutputStream() : null;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int total = 0;
        int timeout = firstDataTimeout;
        long lastData = System.currentTimeMillis();
        try {
            while (total < limit) {
                int available = inputStream.available();
                if (available > 0) {
                    int count = inputStream.read(buffer, 0, Math.min(Math.min(available, buffer.length), limit - total));
                    if (count < 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    lastData = System.currentTimeMillis();
                    timeout = quietTimeout;
                    if (soFar != null) {
                        soFar.write(buffer, 0, count);
                        if (isComplete.isResponseComplete(soFar.toByteArray())) {
                            return true;
                        }
                    }
                } else if (System.currentTimeMillis() - lastData >= timeout) {
                    break;
                } else {
                    Sleeper.sleep(POLL_INTERVAL_MS);
                }
            }
        } catch (IOException e) {
            throw new ConnectionException("Error reading from connection: " + e.getLocalizedMessage(), e);
        }
        return false;
    }

    private void ensureOpen() {
        if (!isConnected) {
            throw new ConnectionException("The connection is not open");
        }
    }
}
