package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;

/**
 * Restarts the printer's network. No other code fixes this command; the printer setting
 * {@code ip.restart} with an empty value is used. On a printing channel in line print mode it sends
 * {@code ! U1 setvar "ip.restart" ""}; otherwise {@code {}{"ip.restart":""}}. No reply is awaited, since the printer
 * drops the connection as its network restarts.
 */
public class NetworkResetter extends PrinterOperationBase<Void> {

    private static final long serialVersionUID = 1L;

    public NetworkResetter(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    @Override
    public Void execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            SGD.SET("ip.restart", "", connection);
        } else {
            connection.write("{}{\"ip.restart\":\"\"}".getBytes());
        }
        return null;
    }
}
