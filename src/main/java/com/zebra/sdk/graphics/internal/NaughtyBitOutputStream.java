package com.zebra.sdk.graphics.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Inverts every byte written through it. DitheredImageProvider.getDitheredImage sets a bit for a
 * light pixel and pads each row with set bits, while a .GRF sets a bit for a printed dot and pads
 * with clear bits. For width 10, a black row 00 3F becomes FF C0 and a white row FF FF becomes
 * 00 00. Array writes go through write(int), as FilterOutputStream does.
 */
public class NaughtyBitOutputStream extends FilterOutputStream {

    public NaughtyBitOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(~b & 0xFF);
    }
}
