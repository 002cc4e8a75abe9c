package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;

/**
 * Resets (reboots) the printer. On a printing channel in line print mode it sends
 * {@code ! U1 setvar "device.reset" ""}; otherwise {@code {}{"device.reset":""}}. No reply is awaited, since the
 * printer drops the connection as it restarts.
 */
public class PrinterResetter extends PrinterOperationBase<Void> {

    private static final long serialVersionUID = 1L;

    public PrinterResetter(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    @Override
    public Void execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            SGD.SET("device.reset", "", connection);
        } else {
            connection.write("{}{\"device.reset\":\"\"}".getBytes());
        }
        return null;
    }
}
