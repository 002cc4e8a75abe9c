package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;

/**
 * Restores the printer's default settings. No other code fixes this command; the printer setting
 * {@code device.restore_defaults} with the value {@code "all"} is used. On a printing channel in line print mode it
 * sends {@code ! U1 setvar "device.restore_defaults" "all"}; otherwise {@code {}{"device.restore_defaults":"all"}},
 * waiting for the JSON reply.
 */
public class PrinterDefaulter extends PrinterOperationBase<Void> {

    private static final long serialVersionUID = 1L;

    public PrinterDefaulter(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    @Override
    public Void execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            SGD.SET("device.restore_defaults", "all", connection);
        } else {
            new PrinterCommandImpl("{}{\"device.restore_defaults\":\"all\"}").sendAndWaitForValidJsonResponse(connection);
        }
        return null;
    }
}
