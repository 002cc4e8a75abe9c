package com.zebra.sdk.util.internal;

/**
 * A printer file name split into its parts: "E:LOGO.GRF" is drive "E", file name "LOGO" and
 * extension ".GRF". FileUtilities.parseDriveAndExtension makes them.
 */
public class PrinterFilePath {

    private final String drive;
    private final String fileName;
    private final String extension;

    public PrinterFilePath(String drive, String fileName, String extension) {
        this.drive = drive;
        this.fileName = fileName;
        this.extension = extension;
    }

    /**
     * @return the drive without the colon, or "" when the name has none
     */
    public String getDrive() {
        return drive;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return the extension with its dot, such as ".GRF", or null when the name has none
     */
    public String getExtension() {
        return extension;
    }
}
