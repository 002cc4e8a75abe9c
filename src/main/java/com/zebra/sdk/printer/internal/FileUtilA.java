package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.FileUtil;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.util.internal.FileUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File functions shared by the ZPL and CPCL printers.
 * <p>
 * The directory listing is asked for with the SGD command {@code ! U1 do "file.dir" ""} (all
 * drives), which both languages understand. The printer answers like any SGD, in double quotes;
 * inside, each stored file is one line {@code * E:LOGO.GRF 1234} (drive, name with extension, size
 * in bytes), lines ending in CR LF. Lines of any other form, such as a heading or a free-space
 * line, are skipped.
 */
public abstract class FileUtilA implements FileUtil {

    private static final Pattern DIRECTORY_LINE = Pattern.compile("^\\s*\\*?\\s*([A-Za-z]):(\\S+)\\s+(\\d+)");

    protected Connection printerConnection;

    protected FileUtilA(Connection printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * Asks the printer for its directory and parses the reply.
     */
    protected PrinterFilePropertiesList retrieveFilePropertiesFromPrinter() throws ConnectionException, ZebraIllegalArgumentException {
        return extractFilePropertiesFromDirResult(SGD.DO("file.dir", "", printerConnection));
    }

    /**
     * Parses a directory listing of lines such as {@code * E:LOGO.GRF 1234}.
     *
     * @param rawDirResponse the listing
     * @return the files it names
     * @throws ZebraIllegalArgumentException if the listing cannot be read
     */
    public PrinterFilePropertiesList extractFilePropertiesFromDirResult(String rawDirResponse) throws ZebraIllegalArgumentException {
        PrinterFilePropertiesList list = new PrinterFilePropertiesList();
        for (String line : rawDirResponse.split("\r\n|\r|\n")) {
            Matcher matcher = DIRECTORY_LINE.matcher(line);
            if (matcher.find()) {
                String fullName = matcher.group(2);
                int dot = fullName.lastIndexOf('.');
                String name = dot >= 0 ? fullName.substring(0, dot) : fullName;
                String extension = dot >= 0 ? fullName.substring(dot + 1) : "";
                list.add(new PrinterFilePropertiesZpl(matcher.group(1).toUpperCase() + ":", name, extension, Long.parseLong(matcher.group(3))));
            }
        }
        return list;
    }

    @Override
    public String[] retrieveFileNames() throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().getFileNamesFromProperties();
    }

    @Override
    public String[] retrieveFileNames(String[] extensions) throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().filterByExtension(extensions).getFileNamesFromProperties();
    }

    @Override
    public List<PrinterObjectProperties> retrieveObjectsProperties() throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().getObjectsProperties();
    }

    @Override
    public void sendFileContents(String filePath) throws ConnectionException {
        sendFileContents(filePath, new ProgressMonitor() {
            @Override
            public void updateProgress(int bytesWritten, int totalBytes) {
                // No one is listening
            }
        });
    }

    /**
     * Sends the file's bytes unchanged, in chunks, reporting progress after each one.
     */
    @Override
    public void sendFileContents(String filePath, ProgressMonitor handler) throws ConnectionException {
        ZebraFileConnection file = new ZebraFileConnectionImpl(filePath);
        InputStream in = null;
        try {
            in = file.openInputStream();
            FileUtilities.sendFileContentsInChunks(printerConnection, handler, in, file.fileSize());
        } catch (IOException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Nothing more to send
            }
            file.close();
        }
    }
}
