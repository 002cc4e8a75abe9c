package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.graphics.internal.Ditherer;
import com.zebra.sdk.graphics.internal.DitheringStream;
import com.zebra.sdk.graphics.internal.ZebraImageInternal;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.util.internal.FileUtilities;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;
import com.zebra.sdk.util.internal.PrinterFilePath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * This class is responsible for converting an image into .GRF or .PNG format and storing it on the printer.
 */

public class ImageStorer {
    private Connection connection;
    private PrinterLanguage language;
    private LinkOsInformation linkOsInformation;

    /**
     * Create ImageStorer operation.
     * 
     * @param connection The connection to use with the operation.
     * @param printerLanguage The printer language.
     * @param linkOsInformation Info about LinkOs.
     */
    public ImageStorer(Connection connection, PrinterLanguage printerLanguage,
            LinkOsInformation linkOsInformation) {
        super();
        this.connection = connection;
        this.language = printerLanguage;
        this.linkOsInformation = linkOsInformation;
    }

    /**
     * Any extension except .PNG (in any case, kept as given) becomes .GRF. An empty drive becomes
     * "E", and a drive longer than one character is rejected. For example, "LOGO.BMP" becomes
     * "E:LOGO.GRF".
     */
    private static String getCorrectedFileName(PrinterFilePath path) throws ZebraIllegalArgumentException {
        String drive = path.getDrive();
        String name = path.getFileName();
        String type = ".GRF";
        String extension = path.getExtension();
        if (extension != null && extension.equalsIgnoreCase(".PNG")) {
            type = extension;
        }
        if (drive == null || drive.length() == 0) {
            drive = "E";
        } else if (drive.length() > 1) {
            throw new ZebraIllegalArgumentException("Invalid drive specified : " + drive);
        }

        return drive + ":" + name + type;
    }

    /**
     * Executes the Command.
     *
     * @param destinationImageLocation Destination location of the image.
     * @param zebraImage  The image to convert to .GRF/.PNG format.
     * @param maxWidth The max width of the printers loaded media.
     * @param maxHeight The max height of the printers loaded media.
     * @throws ConnectionException Thrown if connection fails.
     * @throws ZebraIllegalArgumentException Thrown if a passed in argument is invalid.
     */
    public void execute(String destinationImageLocation, ZebraImageI zebraImage, int maxWidth, int maxHeight) throws ConnectionException, ZebraIllegalArgumentException {

        // The cast comes before the null check. A null passes the cast, but an image of another
        // type throws ClassCastException.
        ZebraImageInternal image = (ZebraImageInternal) zebraImage;
        if (image == null) {
            throw new ZebraIllegalArgumentException("Invalid image file.");
        }
        // The image is scaled in place before encoding. The PNG header below uses the same
        // maxWidth and maxHeight.
        image.scaleImage(maxWidth, maxHeight);

        try {
            // Convert the image into .PNG or .GRF format.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrinterFilePath destinationFilePath = FileUtilities.parseDriveAndExtension(destinationImageLocation);
            // The extension test below uses the parsed path, which matches the .PNG rule in
            // getCorrectedFileName.
            destinationImageLocation = getCorrectedFileName(destinationFilePath);
            if (destinationFilePath.getExtension() != null && destinationFilePath.getExtension().equalsIgnoreCase(".PNG")) {
                // Each header int is written as one byte, since write(int) keeps only the low 8
                // bits.
                int[] header = Ditherer.getZebraSpecificPngHeader(maxWidth, maxHeight);
                for(int i : header) {
                    bos.write(i);
                }
                image.writeDitheredPng(bos);
            } else {
                InputStream dis = new DitheringStream(image);
                IOUtils.copy(dis, bos);
                dis.close();
                bos.close();
            }

            List<PrinterFileDescriptor> fd = new ArrayList<PrinterFileDescriptor>();
            // Metadata and content each get their own stream, so reading metadata does not advance
            // the stream that is sent.
            PrinterFileMetadata fileMetaData = new PrinterFileMetadata(new ByteArrayInputStream(bos.toByteArray()));
            fd.add(new PrinterFileDescriptor(new ByteArrayInputStream(bos.toByteArray()), destinationImageLocation, fileMetaData));

            // Storage and its channel and firmware checks are left to FileStorer. Its returned
            // list is not used.
            new FileStorer(fd, connection, language, linkOsInformation).execute();

        } catch (IOException ioe) {
            // Encoding I/O failures reach the caller as ConnectionException.
            throw new ConnectionException(ioe.getLocalizedMessage());
        }
    }
}
