package com.zebra.sdk.printer.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reads text whose encoding is given by its byte order mark (UTF-8, UTF-16 or UTF-32), or is the
 * default encoding when there is none. The mark itself is skipped.
 */
public class UnicodeReader extends Reader {

    private Reader reader;

    /**
     * @param in the text
     * @param defaultEncoding the encoding used when the text has no byte order mark
     * @throws IOException if the start of the text cannot be read
     */
    public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
        BOMInputStream bomIn = BOMInputStream.builder().setInputStream(in)
                .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE)
                .get();
        String encoding = bomIn.hasBOM() ? bomIn.getBOMCharsetName() : defaultEncoding;
        reader = new InputStreamReader(bomIn, encoding);
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
