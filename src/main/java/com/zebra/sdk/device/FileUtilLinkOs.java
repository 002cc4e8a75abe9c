package com.zebra.sdk.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.StorageInfo;

import java.io.OutputStream;
import java.util.List;

/**
 * Objects on a Link-OS device: storing, reading back and deleting them, and its drives.
 */
public interface FileUtilLinkOs {

    void deleteFile(String filePath) throws ConnectionException;

    List<StorageInfo> getStorageInfo() throws ConnectionException;

    /**
     * Writes the contents of the object at filePath (e.g. "E:LOGO.GRF") to destinationStream.
     */
    void getObjectFromPrinter(OutputStream destinationStream, String filePath) throws ConnectionException, ZebraIllegalArgumentException;

    byte[] getObjectFromPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException;

    /**
     * Reads the object over FTP from the given server (the printer's FTP address).
     */
    void getObjectFromPrinterViaFtp(OutputStream destinationStream, String filePath, String ftpServer) throws ConnectionException, ZebraIllegalArgumentException;

    byte[] getObjectFromPrinterViaFtp(String filePath, String ftpServer) throws ConnectionException, ZebraIllegalArgumentException;

    /**
     * @return a download command that, sent to a printer, stores the object there
     */
    byte[] getPrinterDownloadableObjectFromPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException;

    /**
     * Stores the file under its own name.
     */
    void storeFileOnPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException;

    void storeFileOnPrinter(String filePath, String fileNameOnPrinter) throws ConnectionException, ZebraIllegalArgumentException;

    void storeFileOnPrinter(byte[] fileContents, String fileNameOnPrinter) throws ConnectionException, ZebraIllegalArgumentException;
}
