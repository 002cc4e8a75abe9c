package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.internal.MultipartFormReceiverStream;
import com.zebra.sdk.printer.internal.PrinterConnectionInputStream;
import com.zebra.sdk.printer.internal.PrinterConnectionInputStreamBase;
import com.zebra.sdk.util.internal.FileWrapper;
import com.zebra.sdk.util.internal.MultipartFileRequester;
import com.zebra.sdk.util.internal.ZPLUtilities;

import java.io.InputStream;

/**
 * ObjectGrabberOperation is responsible for returning an InputStream to an object (fileName) stored on
 * the printer's filesystem.  
 * 
 * If it is executed on the main print channel when in line print mode, a ConnectionException is thrown.
 * 
 * On Link-OS 2.5 or higher the object is requested as a multipart form, over the status channel
 * or over the main print channel when not in line print mode. Otherwise HZO objects are
 * requested with a ZPL command.
 * 
 */
public class ObjectGrabberOperation extends PrinterOperationCaresAboutLinkOsVersion<InputStream> {

	/**
	 * Serializable Unique ID.
	 */
	private static final long serialVersionUID = -7856575708124729815L;

	/**
	 * Amount to wait in-between characters.
	 */
    protected long MAX_INTER_CHARACTER_DELAY_TIME = 15000;
    
    /**
     * Checked by the constructor: at least three characters, with ':' at index 1.
     */
    private String fullObjectPath;

    /**
     * Create ObjectGrabberOperation operation.
     * 
     * @param fullObjectPath Full location of the path.
     * @param connection The connection to use with the operation.
     * @param printerLanguage The printer language.
     * @param linkOsInformation Info about LinkOs.
     */
    public ObjectGrabberOperation(String fullObjectPath, Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
        super(connection, printerLanguage, linkOsInformation);
        // A bare drive such as "E:" is rejected, and "E:A" is the shortest accepted path. These
        // checks throw the unchecked IllegalArgumentException.
        if (fullObjectPath == null || 2 >= fullObjectPath.length()) {
          throw new IllegalArgumentException("File name not provided");
        }
        if (fullObjectPath.charAt(1) != ':') {
          throw new IllegalArgumentException("Drive letter not specified");
        }
        this.fullObjectPath = fullObjectPath;
    }
    
    /**
     * The line print check applies on every firmware version. The channel check applies only
     * before Link-OS 2.5.
     */
    private void isOkToProceed() throws ConnectionException {
        if (!isLinkOs2_5_OrHigher() && (connection instanceof StatusConnection || !connection.isConnected())) {
            throw new ConnectionException("Cannot retrieve objects over status channel on this version of firmware");
        }
        if (isPrintingChannelInLineMode()) {
            throw new ConnectionException("Cannot retrieve objects from printer over printing channel when in line mode");
        }
    }
    
    private InputStream retrieveStreamToObject() throws ConnectionException {
        
        PrinterConnectionInputStreamBase printerConnInputStream = null;
                
        // The request is sent first. The returned stream then reads the multipart reply from the
        // same connection.
        if (shouldRequestMultipartForm()) {
            
            MultipartFileRequester.send(this.connection, this.fullObjectPath);
            printerConnInputStream = new MultipartFormReceiverStream(
                    connection, MAX_INTER_CHARACTER_DELAY_TIME);
            
        } else if (FileWrapper.isHzoExtension(fullObjectPath.substring(fullObjectPath.lastIndexOf('.') + 1))) {
            
            try {
                // The extension is taken after the last '.'. A path without a dot is tested whole,
                // e.g. "E:FORMAT.ZPL" gives "ZPL".
                this.connection.write(ZPLUtilities.getHZO(this.fullObjectPath).getBytes());
            } catch (ZebraIllegalArgumentException e) {
                throw new ConnectionException(e.getLocalizedMessage());
            }

            // The HZO content ends with this terminator.
            printerConnInputStream = new PrinterConnectionInputStream(this.connection,
                    MAX_INTER_CHARACTER_DELAY_TIME,
                    "</ZEBRA-ELTRON-PERSONALITY>\r\n");
            
        } 
        // Other object types are not retrieved and yield null
        
        return printerConnInputStream;    
    }

    /**
     * Same rule as storing files: Link-OS 2.5 or higher, except a printing channel in line print
     * mode.
     */
    private boolean shouldRequestMultipartForm() {
        boolean onLinkOs2_5OrHigher = isLinkOs2_5_OrHigher();
        boolean inLineMode = printerLanguage == PrinterLanguage.LINE_PRINT;
        boolean onStatusConnection = connection instanceof StatusConnection;
        
        return onLinkOs2_5OrHigher && (!inLineMode || onStatusConnection);
    }
    
    /** 
     * Executes the command.
     * 
     * @return <code>InputStream</code> of the requested file. Caller must close the InputStream.
     * @throws ConnectionException Thrown if connection fails
     */
    @Override
    public InputStream execute() throws ConnectionException {
        // The channel is chosen before the checks so they test the connection that will carry the
        // request.
        selectProperChannel();
        isOkToProceed();
        return retrieveStreamToObject();
    }

}
