package com.zebra.sdk.graphics.internal;

/**
 * The header written in front of a stored image: before the .GRF raster of DitheringStream and
 * before the PNG bytes of ImageStorer. It carries the image size so the printer can lay out the
 * raster. Format (chosen here, the callers do not fix it): 8 bytes, the width and then the height
 * in pixels, each an unsigned 32-bit big-endian number as in a PNG IHDR chunk. Each array element
 * holds one byte (0..255). Example: 10 x 3 gives 00 00 00 0A 00 00 00 03.
 */
public class Ditherer {

    private Ditherer() {
    }

    public static int[] getZebraSpecificPngHeader(int width, int height) {
        int[] header = new int[8];
        for (int i = 0; i < 4; i++) {
            int shift = 24 - 8 * i;
            header[i] = (width >>> shift) & 0xFF;
            header[4 + i] = (height >>> shift) & 0xFF;
        }
        return header;
    }
}
