package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.graphics.internal.DitheredImageProvider;
import com.zebra.sdk.graphics.internal.ZebraImageInternal;
import com.zebra.sdk.printer.GraphicsUtil;
import com.zebra.sdk.util.internal.FileUtilities;
import com.zebra.sdk.util.internal.PrinterFilePath;
import com.zebra.sdk.util.internal.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Images on a ZPL printer, as 1 bit per pixel (1 = black) in ASCII hex:
 * <ul>
 * <li>print: {@code ^FO<x>,<y>^GFA,<bytes>,<bytes>,<bytes per row>,<hex>^FS}, inside
 * {@code ^XA...^XZ} unless it goes inside a format;</li>
 * <li>store: {@code ~DG<d>:<name>.GRF,<bytes>,<bytes per row>,<hex>}. A name without a drive goes
 * to E:, and any extension becomes .GRF ("LOGO.BMP" is stored as "E:LOGO.GRF").</li>
 * </ul>
 */
public class GraphicsUtilZpl implements GraphicsUtil {

    protected Connection printerConnection;

    public GraphicsUtilZpl(Connection printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * Scales the image (a width or height of 0 or less keeps its size) and returns its rows as 1
     * bit per pixel, 1 = black, each row padded to whole bytes.
     */
    static byte[] getMonochromeRows(ZebraImageI image, int width, int height) {
        ZebraImageInternal internalImage = (ZebraImageInternal) image;
        internalImage.scaleImage(width, height);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DitheredImageProvider.getThresheldDitheredImage(internalImage, rows);
        return rows.toByteArray();
    }

    static int getBytesPerRow(ZebraImageI image) {
        return (image.getWidth() + 7) / 8;
    }

    static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * "LOGO.BMP" with ".GRF" gives "E:LOGO.GRF"; a drive of more than one letter is refused.
     */
    static String getStoredImagePath(String deviceDriveAndFileName, String extension) throws ZebraIllegalArgumentException {
        PrinterFilePath path = FileUtilities.parseDriveAndExtension(deviceDriveAndFileName);
        String drive = path.getDrive();
        if (drive.length() == 0) {
            drive = "E";
        } else if (drive.length() > 1) {
            throw new ZebraIllegalArgumentException("Invalid drive specified : " + drive);
        }
        return drive + ":" + path.getFileName() + extension;
    }

    @Override
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
        byte[] rows = getMonochromeRows(image, width, height);
        StringBuilder zpl = new StringBuilder();
        if (!insideFormat) {
            zpl.append("^XA");
        }
        zpl.append("^FO").append(x).append(",").append(y);
        zpl.append("^GFA,").append(rows.length).append(",").append(rows.length).append(",").append(getBytesPerRow(image)).append(",");
        zpl.append(toHex(rows)).append("^FS");
        if (!insideFormat) {
            zpl.append("^XZ");
        }
        printerConnection.write(zpl.toString().getBytes());
    }

    @Override
    public void printImage(String imageFilePath, int x, int y) throws ConnectionException, IOException {
        printImage(imageFilePath, x, y, 0, 0, false);
    }

    @Override
    public void printImage(String imageFilePath, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException, IOException {
        printImage(ReflectionUtil.invokeZebraImageFactory_getImage(imageFilePath), x, y, width, height, insideFormat);
    }

    @Override
    public void storeImage(String deviceDriveAndFileName, ZebraImageI image, int width, int height) throws ConnectionException, ZebraIllegalArgumentException {
        if (image == null) {
            throw new ZebraIllegalArgumentException("Invalid image file.");
        }
        String path = getStoredImagePath(deviceDriveAndFileName, ".GRF");
        byte[] rows = getMonochromeRows(image, width, height);
        String command = "~DG" + path + "," + rows.length + "," + getBytesPerRow(image) + "," + toHex(rows);
        printerConnection.write(command.getBytes());
    }

    @Override
    public void storeImage(String deviceDriveAndFileName, String imageFilePath, int width, int height) throws ConnectionException, ZebraIllegalArgumentException, IOException {
        storeImage(deviceDriveAndFileName, ReflectionUtil.invokeZebraImageFactory_getImage(imageFilePath), width, height);
    }
}
