package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.internal.FileUtilZpl;

import java.util.List;

/**
 * Lists the objects stored on the printer with their properties. On Link-OS 2.5 or higher the listing comes from the
 * setting {@code file.drive_listing} (with CRC32s), over JSON or, in line print mode, SGD. Older firmware is asked for
 * its directory listing over an open printing channel.
 */
public class ObjectsListingOperation extends PrinterOperationCaresAboutLinkOsVersion<List<PrinterObjectProperties>> {

    private static final long serialVersionUID = 1L;

    public ObjectsListingOperation(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
        super(connection, printerLanguage, linkOsInformation);
    }

    /**
     * Before Link-OS 2.5 the listing needs an open printing channel and a language other than line print.
     */
    private void isOkToProceed() throws ConnectionException {
        if (!isLinkOs2_5_OrHigher()) {
            if (connection instanceof StatusConnection) {
                throw new ConnectionException("Cannot retrieve objects over the status channel on this version of firmware");
            }
            if (printerLanguage == PrinterLanguage.LINE_PRINT) {
                throw new ConnectionException("Cannot retrieve objects when in line print mode on this version of firmware");
            }
            if (!connection.isConnected()) {
                throw new ConnectionException("Cannot retrieve objects when there is no valid connection");
            }
        }
    }

    @Override
    public List<PrinterObjectProperties> execute() throws ConnectionException {
        selectProperChannel();
        isOkToProceed();
        FileUtilZpl fileUtil = new FileUtilZpl(connection);
        if (isLinkOs2_5_OrHigher()) {
            return fileUtil.retrieveObjectsPropertiesWithCrc32(null, null, printerLanguage);
        }
        try {
            return fileUtil.retrieveObjectsProperties();
        } catch (ZebraIllegalArgumentException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }
}
