package com.zebra.sdk.comm.internal;

import java.io.InputStream;

/**
 * One file to upload over FTP: the directory on the server, the file name and its content.
 */
public class FtpFileHolder {

    String pathOnServer;
    String fileName;
    InputStream fileStream;

    /**
     * @param pathOnServer the directory on the server, for example "R:/FOO/"
     * @param fileName the name of the file
     * @param fileStream the content of the file; the caller closes it
     */
    public FtpFileHolder(String pathOnServer, String fileName, InputStream fileStream) {
        this.pathOnServer = pathOnServer;
        this.fileName = fileName;
        this.fileStream = fileStream;
    }
}
