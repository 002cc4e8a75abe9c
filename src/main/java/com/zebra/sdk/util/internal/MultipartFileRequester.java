package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Asks a printer (Link-OS 2.5 or higher) for an object with a multipart form of one part named
 * "get" whose value is the object's path:
 * <pre>
 * --&lt;boundary&gt;
 * Content-Disposition: form-data; name="get"
 *
 * E:FORMAT.ZPL
 * --&lt;boundary&gt;--
 * </pre>
 * (lines end in CR LF). The printer answers with a multipart form in the layout
 * {@link MultipartFileSender} sends, holding one part named "file" whose filename is the path and
 * whose body is the object's bytes; a stored format's bytes are the format without its
 * {@code ^XA}, {@code ^DF...^FS} and {@code ^XZ}. That reply is read by
 * {@code MultipartFormReceiverStream}; being a store form itself, it also stores the object when
 * sent to a printer.
 */
public class MultipartFileRequester {

    private MultipartFileRequester() {
    }

    public static void send(Connection connection, String fullObjectPath) throws ConnectionException {
        String boundary = MultipartFileSender.newBoundary();
        String form = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"get\"\r\n\r\n"
                + fullObjectPath + "\r\n"
                + "--" + boundary + "--\r\n";
        connection.write(form.getBytes());
    }
}
