package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.io.IOException;

/**
 * Printing images and storing them on the printer. A width or height of 0 or less keeps the
 * image's own size.
 */
public interface GraphicsUtil {

    void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException;

    void printImage(String imageFilePath, int x, int y) throws ConnectionException, IOException;

    void printImage(String imageFilePath, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException, IOException;

    void storeImage(String deviceDriveAndFileName, ZebraImageI image, int width, int height) throws ConnectionException, ZebraIllegalArgumentException;

    void storeImage(String deviceDriveAndFileName, String imageFilePath, int width, int height) throws ConnectionException, ZebraIllegalArgumentException, IOException;
}
