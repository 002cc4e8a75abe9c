package com.zebra.sdk.printer;

/**
 * An object (file) stored on the printer: drive, name, extension, size and, where the printer
 * reports it, its CRC32 (0 otherwise).
 */
public class PrinterObjectProperties {

    private String drivePrefix;
    private String fileName;
    private String extension;
    private long fileSize;
    private long crc32;

    /**
     * @param drivePrefix the drive with its colon, e.g. "E:"
     * @param fileName the name without extension, e.g. "LOGO"
     * @param extension the extension without the dot, e.g. "GRF"
     * @param fileSize the size in bytes
     * @param crc32 the CRC32 of the contents, 0 when not known
     */
    public PrinterObjectProperties(String drivePrefix, String fileName, String extension, long fileSize, long crc32) {
        this.drivePrefix = drivePrefix;
        this.fileName = fileName;
        this.extension = extension;
        this.fileSize = fileSize;
        this.crc32 = crc32;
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
