/*
 * Builds a TcpSocket for a fixed address and port each time ConnectionA calls open(), and connects
 * it with a 5000 ms limit before handing it back. A failed attempt closes its socket and rethrows,
 * so no half-open socket escapes.
 */
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ZebraConnector;
import com.zebra.sdk.comm.internal.ZebraSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Opens TCP sockets to one address and port.
 */
class TcpZebraConnectorImpl implements ZebraConnector {

    /**
     * How long a connection attempt may take, in ms.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String address;
    private final int port;

    TcpZebraConnectorImpl(String address, int port) {
        this.address = address;
        this.port = port;
    }

    String getAddress() {
        return address;
    }

    int getPort() {
        return port;
    }

    @Override
    public ZebraSocket open() throws IOException {
        // Returns only after connect succeeds. An IOException from it reaches ConnectionA, which
        // turns it into a ConnectionException.
        TcpSocket socket = new TcpSocket(address, port);
        socket.connect();
        return socket;
    }

    /**
     * A ZebraSocket over a java.net.Socket.
     */
    private static class TcpSocket implements ZebraSocket {

        private final String address;
        private final int port;
        /**
         * Created unconnected, so connect() must run before the stream getters are used. A closed
         * java.net.Socket cannot reconnect, so every open gets a new TcpSocket.
         */
        private final Socket socket = new Socket();

        TcpSocket(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public void connect() throws IOException {
            try {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                // Releases the unconnected socket before the original exception is rethrown
                // unchanged.
                socket.close();
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public void setReadTimeout(int milliseconds) {
            try {
                // Bounds a blocking read on the socket; zero means such a read waits without
                // limit.
                socket.setSoTimeout(milliseconds);
            } catch (SocketException e) {
                // A closed socket has no timeout to set.
            }
        }
    }
}
