/*
 * Checks image conversion under Robolectric's native graphics, comparing results bit by bit or
 * pixel by pixel. DitheringStream dithers a bitmap, given as PNG bytes or wrapped in
 * ZebraImageAndroid, into GRF bytes. ZebraImageAndroid scales and dithers into a Base64 PNG, and
 * GrfToPngConverterAndroid turns GRF dot rows back into a PNG. Helpers build a small half-black
 * bitmap, encode it to PNG and read pixels back in row order.
 */
package com.zebra.sdk.graphics.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zebra.sdk.util.internal.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Real pixels, PNG encoding and decoding need the native graphics of Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRasterTest {

    /**
     * Opaque black and white in ARGB, the only two values a dithered or converted image should
     * contain.
     */
    private static final int B = 0xFF000000;
    private static final int W = 0xFFFFFFFF;

    /** 10 x 2: columns 0-4 black, 5-9 white. */
    private static Bitmap halfBlack() {
        int[] pixels = new int[20];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are stored row after row, 10 per row, so i % 10 is the column.
            pixels[i] = i % 10 < 5 ? B : W;
        }
        return Bitmap.createBitmap(pixels, 10, 2, Bitmap.Config.ARGB_8888);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] p = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return p;
    }

    @Test
    public void ditheredGrfHasSizeHeaderAndPrintedDots() throws IOException {
        // From PNG bytes, through the factory found by reflection.
        byte[] grf = IOUtils.toByteArray(new DitheringStream(new ByteArrayInputStream(png(halfBlack()))));
        // Expected GRF: two 4-byte big-endian values, width 10 and height 2, then 2 bytes per row
        // (10 dots rounded up to 16 bits). 0xF8 is 11111000, the five black columns as set bits,
        // and the next byte, holding columns 8-9, is 0.
        assertArrayEquals(new byte[] {0, 0, 0, 10, 0, 0, 0, 2, (byte) 0xF8, 0, (byte) 0xF8, 0}, grf);

        // A mid-gray field is spread into a mix of dots.
        int[] gray = new int[16 * 16];
        Arrays.fill(gray, 0xFF808080);
        grf = IOUtils.toByteArray(new DitheringStream(new ZebraImageAndroid(Bitmap.createBitmap(gray, 16, 16, Bitmap.Config.ARGB_8888))));
        // 16 dots a row is 2 bytes, times 16 rows gives 32 data bytes after the 8-byte header.
        assertEquals(8 + 32, grf.length);
        int black = 0;
        for (int i = 8; i < grf.length; i++) {
            black += Integer.bitCount(grf[i] & 0xFF);
        }
        // There are 256 dots in all and mid-gray should blacken about half; the exact count
        // depends on the dither pattern, so only a band around 128 is required.
        assertTrue("black dots: " + black, black > 96 && black < 160);

        // Bytes that do not decode as an image fail in the constructor, before any read.
        assertThrows(IOException.class, () -> new DitheringStream(new ByteArrayInputStream("not an image".getBytes())));
    }

    @Test
    public void ditheredPngIsBlackAndWhiteAtTheScaledSize() {
        ZebraImageInternal image = new ZebraImageAndroid(new ByteArrayInputStream(png(halfBlack())));
        // A zero width is refused by returning false; 20 x 4 then doubles both sides of the 10 x 2
        // source.
        assertFalse(image.scaleImage(0, 4));
        assertTrue(image.scaleImage(20, 4));

        String b64 = new String(image.getDitheredB64EncodedPng());
        assertFalse(b64.contains("\n"));
        Bitmap png = BitmapFactory.decodeByteArray(Base64.decode(b64), 0, Base64.decode(b64).length);
        assertEquals(20, png.getWidth());
        assertEquals(4, png.getHeight());
        int[] p = pixels(png);
        for (int row = 0; row < 4; row++) {
            // After doubling, columns 0 and 5 come from source columns 0 and 2 (black), and 15 and
            // 19 from source columns 7 and 9 (white).
            for (int column : new int[] {0, 5, 15, 19}) {
                assertEquals("row " + row + " column " + column, column < 10 ? B : W, p[row * 20 + column]);
            }
        }
    }

    @Test
    public void grfBecomesPng() throws IOException {
        // 8 x 2: row 0 has dots at columns 0 and 7, row 1 is all dots.
        byte[] png = GrfToPngConverterAndroid.grfToPng(new ByteArrayInputStream(new byte[] {(byte) 0x81, (byte) 0xFF}), 8, 2);
        int[] p = pixels(BitmapFactory.decodeByteArray(png, 0, png.length));
        // Set bits come back as black pixels and clear bits as white, row by row.
        assertArrayEquals(new int[] {B, W, W, W, W, W, W, B, B, B, B, B, B, B, B, B}, p);
    }
}
