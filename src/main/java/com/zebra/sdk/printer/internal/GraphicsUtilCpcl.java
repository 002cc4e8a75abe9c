package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.util.internal.CisdfFileSender;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * Images on a CPCL printer:
 * <ul>
 * <li>print: the CPCL expanded graphics command {@code EG <bytes per row> <height> <x> <y> <hex>}
 * (1 bit per pixel, 1 = black), in a label {@code ! 0 200 200 <height> 1 ... PRINT} unless it goes
 * inside a format;</li>
 * <li>store: the image as a monochrome PCX file (version 5, run-length encoded, palette 0 = black,
 * 1 = white), sent with a CISDF download. A name without a drive goes to E:, and any extension
 * becomes .PCX.</li>
 * </ul>
 * Images given by file path are read as GraphicsUtilZpl reads them.
 */
public class GraphicsUtilCpcl extends GraphicsUtilZpl {

    private static final int PCX_HEADER_SIZE = 128;
    private static final int PCX_DPI = 200;

    public GraphicsUtilCpcl(Connection printerConnection) {
        super(printerConnection);
    }

    @Override
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
        byte[] rows = getMonochromeRows(image, width, height);
        String graphic = "EG " + getBytesPerRow(image) + " " + image.getHeight() + " " + x + " " + y + " " + toHex(rows) + "\r\n";
        if (!insideFormat) {
            graphic = "! 0 200 200 " + image.getHeight() + " 1\r\n" + graphic + "PRINT\r\n";
        }
        printerConnection.write(graphic.getBytes());
    }

    @Override
    public void storeImage(String deviceDriveAndFileName, ZebraImageI image, int width, int height) throws ConnectionException, ZebraIllegalArgumentException {
        if (image == null) {
            throw new ZebraIllegalArgumentException("Invalid image file.");
        }
        String path = getStoredImagePath(deviceDriveAndFileName, ".PCX");
        byte[] pcx = toPcx(getMonochromeRows(image, width, height), image.getWidth(), image.getHeight());
        PrinterFileMetadata metadata = new PrinterFileMetadata(pcx.length, "0000", "0000");
        CisdfFileSender.send(printerConnection, Collections.singletonList(new PrinterFileDescriptor(new ByteArrayInputStream(pcx), path, metadata)));
    }

    /**
     * @param rows 1 bit per pixel, 1 = black, rows padded to whole bytes
     */
    private static byte[] toPcx(byte[] rows, int width, int height) {
        int rowBytes = (width + 7) / 8;
        // A PCX scan line has an even number of bytes.
        int pcxRowBytes = rowBytes + (rowBytes % 2);

        byte[] header = new byte[PCX_HEADER_SIZE];
        header[0] = 0x0A;
        header[1] = 5;
        header[2] = 1;
        header[3] = 1;
        putShort(header, 8, width - 1);
        putShort(header, 10, height - 1);
        putShort(header, 12, PCX_DPI);
        putShort(header, 14, PCX_DPI);
        // Palette entry 0 stays black; entry 1 is white.
        header[19] = (byte) 0xFF;
        header[20] = (byte) 0xFF;
        header[21] = (byte) 0xFF;
        header[65] = 1;
        putShort(header, 66, pcxRowBytes);
        putShort(header, 68, 1);

        ByteArrayOutputStream pcx = new ByteArrayOutputStream();
        pcx.write(header, 0, header.length);
        byte[] line = new byte[pcxRowBytes];
        for (int h = 0; h < height; h++) {
            for (int i = 0; i < pcxRowBytes; i++) {
                // PCX bit 1 is white, so the bits are inverted; padding is white.
                line[i] = (byte) (i < rowBytes ? ~rows[h * rowBytes + i] : 0xFF);
            }
            writeRunLengthEncoded(pcx, line);
        }
        return pcx.toByteArray();
    }

    private static void writeRunLengthEncoded(ByteArrayOutputStream out, byte[] line) {
        int i = 0;
        while (i < line.length) {
            int value = line[i] & 0xFF;
            int count = 1;
            while (i + count < line.length && (line[i + count] & 0xFF) == value && count < 63) {
                count++;
            }
            if (count > 1 || (value & 0xC0) == 0xC0) {
                out.write(0xC0 | count);
            }
            out.write(value);
            i += count;
        }
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }
}
