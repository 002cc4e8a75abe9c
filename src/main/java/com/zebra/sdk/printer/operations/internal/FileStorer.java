package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.internal.PrinterFilePropertiesCisdf;
import com.zebra.sdk.util.internal.CisdfFileSender;
import com.zebra.sdk.util.internal.FileUtilities;
import com.zebra.sdk.util.internal.MultipartFileSender;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFilePath;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>PrinterOperation</code> that stores a list of files onto a connected printer, either
 * as a multipart form or using CISDF.
 *
 */
public class FileStorer extends PrinterOperationCaresAboutLinkOsVersion<List<PrinterObjectProperties>> {

    /**
     * Serializable unique id.
     */
    private static final long serialVersionUID = -7215787839779520344L;

    /**
     * May be sent by either path. The CISDF path also derives the returned properties from these
     * names.
     */
    private List<PrinterFileDescriptor> fileDescriptors;

    /**
     * Create FileStorer operation.
     * 
     * @param fileDescriptors List of file descriptors.
     * @param connection The connection to use with the operation.
     * @param printerLanguage The printer language.
     * @param linkOsInformation Info about LinkOs.
     */
    public FileStorer(List<PrinterFileDescriptor> fileDescriptors, Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
        super(connection, printerLanguage, linkOsInformation);
        this.fileDescriptors = fileDescriptors;
    }
    
    /**
     * The CISDF path gets no properties back, so they are built from the names. "E:LOGO.GRF" gives
     * drive "E:", name "LOGO" and extension "GRF". Names that fail to parse are dropped, so the
     * list can be shorter than the input.
     */
    private List<PrinterObjectProperties> createPrinterFilePropertiesFromFileDescriptors() {
        List<PrinterObjectProperties> results = new ArrayList<PrinterObjectProperties>();
        for (PrinterFileDescriptor desc : this.fileDescriptors) {
            try {
                PrinterFilePath path = FileUtilities.parseDriveAndExtension(desc.getName());
                if (path.getDrive().isEmpty() || path.getExtension() == null) {
                    // No drive or extension to report: dropped like a name that fails to parse.
                    continue;
                }
                String driveLetter = path.getDrive().substring(0, 1) + ":";
                String fileName = path.getFileName();
                String extension = path.getExtension().substring(1);
                long fileSize = desc.getFileSize();
                
                results.add(new PrinterFilePropertiesCisdf(driveLetter, fileName, extension, fileSize));

            } catch (ZebraIllegalArgumentException e) {
                // we couldn't parse the drive and extension so just don't do anything
            }
        }
        return results;
    }
    
    /**
     * Before Link-OS 2.5, storing needs an open printing channel. From 2.5 on, the status channel
     * is also allowed.
     */
    private void isOkToProceed() throws ConnectionException {
        if (!isLinkOs2_5_OrHigher() && (connection instanceof StatusConnection || !connection.isConnected())) {
            throw new ConnectionException("Cannot store objects over status channel on this version of firmware");
        }
    }
    
    /**
     * Returns true if we will send the file using a multipart message; otherwise return false
     */ 
    private boolean shouldSendMultipartForm() {
           
        boolean onLinkOs25OrHigher = isLinkOs2_5_OrHigher();
        boolean inLineMode = printerLanguage == PrinterLanguage.LINE_PRINT;
        boolean onStatusPort = connection instanceof StatusConnection;
        
        // Multipart on Link-OS 2.5 or higher, except on a printing channel in line print mode.
        // Everything else uses CISDF.
        return onLinkOs25OrHigher && (!inLineMode || onStatusPort);
    }
    
    private List<PrinterObjectProperties> storeFile() throws ConnectionException{
        List<PrinterObjectProperties> fileFunctionsList = new ArrayList<PrinterObjectProperties>();
        
        if (shouldSendMultipartForm()) {
            // The multipart path returns the properties reported by the printer instead of
            // deriving them from names.
            fileFunctionsList = MultipartFileSender.send(connection, this.fileDescriptors);
        } else {
            CisdfFileSender.send(connection, this.fileDescriptors);
            fileFunctionsList = createPrinterFilePropertiesFromFileDescriptors();
        }

        return fileFunctionsList;
    }

    /**
     * Executes the Command.
     *
     * @return Returns a list of the files stored.
     * @throws ConnectionException Thrown if connection fails.
     */
    @Override
    public List<PrinterObjectProperties> execute() throws ConnectionException {
        // The channel is chosen before the checks so they test the connection that will carry the
        // files.
        selectProperChannel();
        isOkToProceed();
        return storeFile();
    }
}
