/*
 * Converts a ZebraImageInternal into packed 1-bit rows written to an OutputStream, with the
 * leftmost pixel in the most significant bit. getDitheredImage diffuses each pixel's rounding
 * error Floyd-Steinberg style over two row buffers that it swaps after each row, and it sets a bit
 * for a light pixel. getThresheldDitheredImage tests each pixel alone. Both methods get gray
 * values from convertByteToGrayscale.
 */
package com.zebra.sdk.graphics.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.SneakyThrows;

public class DitheredImageProvider {

    /**
     * Weights red, green and blue at 30, 59 and 11 percent, and masks the alpha bits off. Example:
     * pure red 0x00FF0000 gives 30*255/100 = 76, and white gives 255.
     */
    private static int convertByteToGrayscale(int rgbValue) {
        int red = (rgbValue & 0x00FF0000) >>> 16;
        int green = (rgbValue & 0x0000FF00) >>> 8;
        int blue = (rgbValue & 0x000000FF);

        int gray = (30 * red + 59 * green + 11 * blue) / 100;
        return (gray > 255 ? 255 : (gray < 0 ? 0 : gray));
    }

    protected static void getDitheredImage(int width, int height, ZebraImageInternal internalImage, OutputStream output) throws IOException {
        int[] oldScanline = internalImage.getRow(0);
        int[] newScanline = internalImage.getRow(1);
        // Example: width 10 gives 2 bytes per row and 6 padding bits in the last byte. Width 16
        // gives 2 bytes and no padding, because 8 is folded to 0 below.
        int bytesPerRow = (width / 8) + (width % 8 == 0 ? 0 : 1);
        int bitsToHoldInFinalByte = 8 - (width % 8);
        bitsToHoldInFinalByte = bitsToHoldInFinalByte == 8 ? 0 : bitsToHoldInFinalByte;
        byte bitStandard = (byte)0x80;
        byte pattern = bitStandard;

        int error = 0;

        byte[] data = new byte[bytesPerRow];

        // Only the first row is converted up front. A next-row entry is converted lazily just
        // before it first receives error: index 0 when i == 0, and index i+1 at step i. This way
        // no value is converted twice.
        for(int w = 0; w < width; w++) {
            oldScanline[w] = convertByteToGrayscale(oldScanline[w]);
        }

        int i = 0;

        int byteCounter = 0;
        for(int h = 0; h < height; h++) {
            for(i = 0; i < bytesPerRow; i++) {
                data[i] = 0;
            }

            for(i = 0; i < width; i++) {


                if(i % 8 == 0) {
                    byteCounter = i / 8;
                    pattern = bitStandard;
                }


                int oldRGB = oldScanline[i];

                // A gray value of 128 or more sets the bit, so in this method a set bit means a
                // light pixel.
                byte setBitMask = (byte)(oldRGB >= 128 ? 255 : 0);
                data[byteCounter] = (byte)(data[byteCounter] | (pattern & setBitMask));

                // The error is signed. Example: gray 100 leaves error 100, which adds 43, 18, 31
                // and 6 to the right, lower-left, lower and lower-right neighbours; integer
                // division truncates toward zero.
                error = oldRGB - (setBitMask & 0x0FF);



                if(i < width - 1) {
                    oldScanline[i + 1] = oldScanline[i + 1] + ((error * 7) / 16);
                }

                if(i > 0 && h < height - 1) {
                    newScanline[i - 1] += (error * 3 / 16);
                }

                if(h < height - 1) {
                    if(i ==0) {
                        newScanline[i] = convertByteToGrayscale(newScanline[i]);

                    }
                    newScanline[i] += (error * 5 / 16);
                }

                if(h < height - 1) {
                    if(i < width -1) {
                        newScanline[i + 1] = convertByteToGrayscale(newScanline[i + 1]);

                        newScanline[i + 1] += (error * 1 / 16);
                    }
                }

                pattern = (byte)((pattern & 0x0FF) >>> 1);
            }

            // The unused low bits of the last byte are set, so padding reads as light. For width
            // 10 the mask is 0xFF >>> 2 = 0x3F.
            if(bitsToHoldInFinalByte > 0) {
                int neededMask = (0x000000FF >>> (8 - bitsToHoldInFinalByte));
                data[byteCounter] = (byte)(data[byteCounter] | neededMask);
            }

            output.write(data);

            // The lower row, which already holds diffused error, becomes the current row, and the
            // next image row is fetched as the new lower row.
            int[] temp = internalImage.getRow(h + 2);
            oldScanline = newScanline;
            newScanline = temp;
        }
    }

    public static void getDitheredImage(ZebraImageInternal internalImage, OutputStream output) throws IOException {
        getDitheredImage(internalImage.getWidth(), internalImage.getHeight(), internalImage, output);
    }

    /**
     * Plain threshold, no error diffusion, for the app's ^GFA data: 1 bit per pixel, a bit is set
     * for a black (printed) dot, that is a gray value below 128 (the opposite polarity of
     * getDitheredImage). A fully transparent pixel counts as white. Most significant bit is the
     * leftmost pixel; rows run top to bottom, each padded to whole bytes with clear bits; no
     * header, so exactly ceil(width / 8) * height bytes.
     */
    @SneakyThrows
    public static void getThresheldDitheredImage(ZebraImageInternal internalImage, OutputStream output) {
        int width = internalImage.getWidth();
        int height = internalImage.getHeight();
        int bytesPerRow = (width / 8) + (width % 8 == 0 ? 0 : 1);
        byte[] data = new byte[bytesPerRow];

        for (int h = 0; h < height; h++) {
            int[] row = internalImage.getRow(h);
            Arrays.fill(data, (byte) 0);
            for (int i = 0; i < width; i++) {
                // Alpha sits in the top 8 bits, so only an alpha of 0 counts as transparent.
                boolean transparent = (row[i] >>> 24) == 0;
                if (!transparent && convertByteToGrayscale(row[i]) < 128) {
                    // Example: pixel 10 sets mask 0x80 >>> 2 = 0x20 in byte 1.
                    data[i / 8] = (byte) (data[i / 8] | (0x80 >>> (i % 8)));
                }
            }
            output.write(data);
        }
    }
}
