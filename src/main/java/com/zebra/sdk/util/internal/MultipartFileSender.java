package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.internal.FileUtilZpl;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Stores files on a printer (Link-OS 2.5 or higher) as one multipart form (RFC 7578 layout), sent
 * on the printer's channel as it is:
 * <pre>
 * --&lt;boundary&gt;
 * Content-Disposition: form-data; name="file"; filename="E:LOGO.GRF"
 * Content-Type: application/octet-stream
 *
 * &lt;file bytes&gt;
 * --&lt;boundary&gt;
 * ... one part per file ...
 * --&lt;boundary&gt;--
 * </pre>
 * Every line ends in CR LF; a CR LF follows each file's bytes. The form starts with its first
 * delimiter line, which is how the printer tells it from other commands. The printer answers with
 * one JSON object listing the stored files as {@code file.drive_listing} does:
 * {@code {"file.drive_listing":{"E":{"LOGO.GRF":{"size":1234,"crc32":305419896}}}}}.
 */
public class MultipartFileSender {

    private MultipartFileSender() {
    }

    /**
     * @return a new boundary, unlikely to occur in any file
     */
    static String newBoundary() {
        return "boundary" + UUID.randomUUID().toString().replace("-", "");
    }

    public static List<PrinterObjectProperties> send(Connection connection, List<PrinterFileDescriptor> files) throws ConnectionException {
        String boundary = newBoundary();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        try {
            for (PrinterFileDescriptor file : files) {
                form.write(("--" + boundary + "\r\n").getBytes());
                form.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n").getBytes());
                form.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
                IOUtils.copyLarge(file.getInputStream(), form, 0, file.getFileSize());
                form.write("\r\n".getBytes());
            }
            form.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }

        byte[] response = connection.sendAndWaitForValidResponse(form.toByteArray(), connection.getMaxTimeoutForRead(),
                connection.getTimeToWaitForMoreData(), new JsonValidator());
        try {
            return new FileUtilZpl(connection).extractFilePropertiesFromDirResult(new String(response)).getObjectsProperties();
        } catch (ZebraIllegalArgumentException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }
}
