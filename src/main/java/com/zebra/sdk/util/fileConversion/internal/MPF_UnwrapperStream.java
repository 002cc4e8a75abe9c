package com.zebra.sdk.util.fileConversion.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Yields the body of the first part of a multipart form (the layout of the util's
 * MultipartFileSender): the bytes after the part's blank header line, up to the CR LF before the
 * next delimiter.
 */
public class MPF_UnwrapperStream extends InputStream {

    private InputStream body;

    /**
     * @param multipartForm the form, starting with its first delimiter line
     * @throws IOException if the form cannot be read or is not a multipart form
     */
    public MPF_UnwrapperStream(InputStream multipartForm) throws IOException {
        byte[] form = IOUtils.toByteArray(multipartForm);
        // ISO-8859-1 maps every byte to one char, so text positions are byte positions.
        String text = new String(form, StandardCharsets.ISO_8859_1);
        int start = 0;
        while (start < text.length() && (text.charAt(start) == '\r' || text.charAt(start) == '\n')) {
            start++;
        }
        int firstLineEnd = text.indexOf("\r\n", start);
        if (!text.startsWith("--", start) || firstLineEnd < 0) {
            throw new IOException("Malformed multipart response from printer");
        }
        String delimiter = "\r\n" + text.substring(start, firstLineEnd);
        int bodyStart = text.indexOf("\r\n\r\n", firstLineEnd);
        int bodyEnd = bodyStart < 0 ? -1 : text.indexOf(delimiter, bodyStart + 4);
        if (bodyEnd < 0) {
            throw new IOException("Malformed multipart response from printer");
        }
        body = new ByteArrayInputStream(form, bodyStart + 4, bodyEnd - (bodyStart + 4));
    }

    @Override
    public int read() throws IOException {
        return body.read();
    }
}
