/*
 * Reads, stores and deletes objects on a Link-OS printer. Each call builds a fresh operation from
 * the printer's connection, control language and Link-OS information. Reads go through grabObject,
 * and the stream it returns is unwrapped or converted according to its runtime class. The
 * byte-array overloads only buffer their stream overloads. Stores go through storeFile, which
 * hands FileStorer a one-file list, and the class keeps no state besides the printer.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.internal.FTP;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.device.FileUtilLinkOs;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.StorageInfo;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.operations.internal.FileStorer;
import com.zebra.sdk.printer.operations.internal.ObjectGrabberOperation;
import com.zebra.sdk.printer.operations.internal.StorageInfoGrabber;
import com.zebra.sdk.settings.internal.ConnectionUtil;
import com.zebra.sdk.util.fileConversion.internal.DZ_UnwrapperStream;
import com.zebra.sdk.util.fileConversion.internal.HzoToDzConverterStream;
import com.zebra.sdk.util.fileConversion.internal.MPF_UnwrapperStream;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Objects on a Link-OS printer, through the printer's connection, language and Link-OS version.
 * <ul>
 * <li>Objects are stored and read back by the FileStorer and ObjectGrabberOperation operations; a
 * multipart reply is unwrapped, an HZO reply is converted to a download command and then
 * unwrapped.</li>
 * <li>The downloadable form of an object is the printer's reply left wrapped: the multipart form
 * or the converted {@code ~DY} download command.</li>
 * <li>A file is deleted with {@code {}{"file.delete":"<path>"}} (JSON), or in line print mode on a
 * printing channel with the SGD {@code ! U1 do "file.delete" "<path>"}.</li>
 * </ul>
 */
public class FileUtilLinkOsImpl implements FileUtilLinkOs {

    /**
     * Used only by the one-argument storeFileOnPrinter, and only when the file's name holds no
     * ':'.
     */
    private static final String DEFAULT_DRIVE = "E:";

    private ZebraPrinterLinkOs printer;

    public FileUtilLinkOsImpl(ZebraPrinterLinkOs printer) {
        this.printer = printer;
    }

    private InputStream grabObject(String filePath) throws ConnectionException, ZebraIllegalArgumentException {
        InputStream object = new ObjectGrabberOperation(filePath, printer.getConnection(), printer.getPrinterControlLanguage(), printer.getLinkOsInformation()).execute();
        // A null result means the object type cannot be read back, so every caller of grabObject
        // gets a non-null stream or an exception.
        if (object == null) {
            throw new ZebraIllegalArgumentException("Objects of this type cannot be retrieved: " + filePath);
        }
        return object;
    }

    private void storeFile(InputStream contents, long size, String fileNameOnPrinter) throws ConnectionException {
        List<PrinterFileDescriptor> files = new ArrayList<PrinterFileDescriptor>();
        // The list always holds exactly one descriptor, and its size is whatever the caller
        // passes: the file length or the array length.
        files.add(new PrinterFileDescriptor(contents, fileNameOnPrinter, new PrinterFileMetadata(size, "0000", "0000")));
        new FileStorer(files, printer.getConnection(), printer.getPrinterControlLanguage(), printer.getLinkOsInformation()).execute();
    }

    @Override
    public void deleteFile(String filePath) throws ConnectionException {
        // The connection is chosen first because the branch below depends on whether the chosen
        // one is a status channel.
        Connection connection = ConnectionUtil.selectConnection(printer.getConnection());
        // The SGD form is used only when both hold: line print mode and a non-status channel.
        // Every other case, including line print on a status channel, sends the JSON command and
        // waits for a valid JSON reply.
        if (printer.getPrinterControlLanguage() == PrinterLanguage.LINE_PRINT && !(connection instanceof StatusConnection)) {
            SGD.DO("file.delete", filePath, connection);
        } else {
            new PrinterCommandImpl("{}{\"file.delete\":\"" + filePath + "\"}").sendAndWaitForValidJsonResponse(connection);
        }
    }

    @Override
    public List<StorageInfo> getStorageInfo() throws ConnectionException {
        return new StorageInfoGrabber(printer.getConnection(), printer.getPrinterControlLanguage(), printer.getLinkOsInformation()).execute();
    }

    @Override
    public void getObjectFromPrinter(OutputStream destinationStream, String filePath) throws ConnectionException, ZebraIllegalArgumentException {
        InputStream object = null;
        InputStream contents = null;
        try {
            object = grabObject(filePath);
            // The stream's runtime class decides the decoding. A multipart stream is unwrapped
            // directly, and any other stream is treated as HZO, converted to a download command
            // and then unwrapped.
            if (object instanceof MultipartFormReceiverStream) {
                contents = new MPF_UnwrapperStream(object);
            } else {
                contents = new DZ_UnwrapperStream(new HzoToDzConverterStream(object));
            }
            IOUtils.copy(contents, destinationStream);
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } finally {
            // Both streams are closed quietly, so a failure while closing cannot replace the
            // exception from the copy. Either one may still be null if grabObject or a wrapper
            // constructor failed.
            IOUtils.closeQuietly(object);
            IOUtils.closeQuietly(contents);
        }
    }

    @Override
    public byte[] getObjectFromPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        // The whole object is held in memory before being returned.
        getObjectFromPrinter(contents, filePath);
        return contents.toByteArray();
    }

    /**
     * Logs in with the FTP class's default user and password.
     */
    @Override
    public void getObjectFromPrinterViaFtp(OutputStream destinationStream, String filePath, String ftpServer) throws ConnectionException, ZebraIllegalArgumentException {
        new FTP(ftpServer, null, null).getFile(destinationStream, filePath);
    }

    @Override
    public byte[] getObjectFromPrinterViaFtp(String filePath, String ftpServer) throws ConnectionException, ZebraIllegalArgumentException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        // Like the other byte-array overloads, it buffers the full FTP download in memory.
        getObjectFromPrinterViaFtp(contents, filePath, ftpServer);
        return contents.toByteArray();
    }

    @Override
    public byte[] getPrinterDownloadableObjectFromPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException {
        InputStream object = null;
        InputStream command = null;
        try {
            object = grabObject(filePath);
            // Unlike getObjectFromPrinter, nothing is unwrapped here. The multipart stream is
            // returned as is, and an HZO reply is only converted, so the bytes form a command the
            // printer can take back.
            command = object instanceof MultipartFormReceiverStream ? object : new HzoToDzConverterStream(object);
            return IOUtils.toByteArray(command);
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(object);
            IOUtils.closeQuietly(command);
        }
    }

    /**
     * Stores the file under its own name, on drive E: unless the name starts with a drive.
     */
    @Override
    public void storeFileOnPrinter(String filePath) throws ConnectionException, ZebraIllegalArgumentException {
        String name = new File(filePath).getName();
        // For example, "/tmp/LOGO.GRF" gives the name "LOGO.GRF" and is stored as "E:LOGO.GRF". A
        // name that already holds ':', such as "R:LOGO.GRF", is kept unchanged.
        storeFileOnPrinter(filePath, name.contains(":") ? name : DEFAULT_DRIVE + name);
    }

    @Override
    public void storeFileOnPrinter(String filePath, String fileNameOnPrinter) throws ConnectionException, ZebraIllegalArgumentException {
        File file = new File(filePath);
        InputStream contents = null;
        try {
            contents = new FileInputStream(file);
            // The size is read from the file system. An IOException from opening or reading the
            // file surfaces as a ConnectionException carrying the same message.
            storeFile(contents, file.length(), fileNameOnPrinter);
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(contents);
        }
    }

    @Override
    public void storeFileOnPrinter(byte[] fileContents, String fileNameOnPrinter) throws ConnectionException, ZebraIllegalArgumentException {
        // The array's length is the stored size, and the array is read in place through a
        // ByteArrayInputStream.
        storeFile(new ByteArrayInputStream(fileContents), fileContents.length, fileNameOnPrinter);
    }
}
