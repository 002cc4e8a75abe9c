package com.zebra.sdk.printer;

/**
 * An object (file) stored on the printer: drive, name, extension and size.
 */
public class PrinterObjectProperties {

    private String drivePrefix;
    private String fileName;
    private String extension;
    private long fileSize;

    /**
     * @param drivePrefix the drive with its colon, e.g. "E:"
     * @param fileName the name without extension, e.g. "LOGO"
     * @param extension the extension without the dot, e.g. "GRF"
     * @param fileSize the size in bytes
     */
    public PrinterObjectProperties(String drivePrefix, String fileName, String extension, long fileSize) {
        this.drivePrefix = drivePrefix;
        this.fileName = fileName;
        this.extension = extension;
        this.fileSize = fileSize;
    }

    public String getDrivePrefix() {
        return drivePrefix;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return the full path, e.g. "E:LOGO.GRF"
     */
    public String getFullName() {
        return drivePrefix + fileName + (extension == null || extension.isEmpty() ? "" : "." + extension);
    }
}
