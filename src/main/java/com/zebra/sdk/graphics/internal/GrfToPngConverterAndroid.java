/*
 * Turns packed 1-bit image data into PNG bytes on Android. getImage paints each bit as an opaque
 * black or white pixel of an ARGB_8888 Bitmap, and imageToByteArray compresses that bitmap as PNG.
 */
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GrfToPngConverterAndroid {

    static private boolean getBit(byte b, int position) {
        // Position 0 is the most significant bit, so the bits are read from left to right.
        return ((b & (1 << (7 - position))) != 0);
    }

    static private Bitmap getImage(InputStream grfData, int width, int height) throws IOException {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // One byte is read ahead. The bit position is not reset at the end of a row, so the data
        // is read as one continuous bit sequence across rows. At end of stream, read() gives -1,
        // which as a byte has every bit set.
        byte byteData = (byte)grfData.read();
        int shift = 0;
        boolean bitVal;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                bitVal = getBit(byteData, shift);

                shift++;
                if (shift > 7) {
                    byteData = (byte)grfData.read();
                    shift = 0;
                }

                // set bits are opaque black, cleared bits opaque white
                if (bitVal) {
                    bitmap.setPixel(column, row, 0xFF000000);
                } else {
                    bitmap.setPixel(column, row, 0xFFFFFFFF);
                }

            }
        }

        return bitmap;
    }

    static public byte[] grfToPng(InputStream grfData, int width, int height) throws IOException {
        return imageToByteArray(getImage(grfData, width, height));
    }

    static private byte[] imageToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = null;
        byte[] imgData = null;
        try {
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            imgData = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {

                }
            }
        }
        return imgData;
    }
}
