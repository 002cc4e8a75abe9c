package com.zebra.sdk.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterObjectProperties;

import java.util.List;

/**
 * The files stored on a device, and sending a file's contents to it.
 */
public interface FileUtil {

    /**
     * @return the full names of the stored files, e.g. "E:LOGO.GRF"
     */
    String[] retrieveFileNames() throws ConnectionException, ZebraIllegalArgumentException;

    /**
     * @param extensions the extensions to keep, e.g. {"ZPL", "GRF"}; null or empty keeps all
     */
    String[] retrieveFileNames(String[] extensions) throws ConnectionException, ZebraIllegalArgumentException;

    List<PrinterObjectProperties> retrieveObjectsProperties() throws ConnectionException, ZebraIllegalArgumentException;

    /**
     * Sends the file's bytes to the device unchanged.
     */
    void sendFileContents(String filePath) throws ConnectionException;

    void sendFileContents(String filePath, ProgressMonitor handler) throws ConnectionException;
}
