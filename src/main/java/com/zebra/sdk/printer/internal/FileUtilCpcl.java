package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;

/**
 * File utility for CPCL (and line print) printers: the shared directory listing and file sending.
 */
public class FileUtilCpcl extends FileUtilA {

    public FileUtilCpcl(Connection connection) {
        super(connection);
    }
}
