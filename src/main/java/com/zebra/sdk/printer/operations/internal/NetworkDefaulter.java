package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;

/**
 * Restores the default network settings. No other code fixes this command; the printer setting
 * {@code device.restore_defaults} with the value {@code "ip"} is used. On a printing channel in line print mode it
 * sends {@code ! U1 setvar "device.restore_defaults" "ip"}; otherwise {@code {}{"device.restore_defaults":"ip"}},
 * waiting for the JSON reply.
 */
public class NetworkDefaulter extends PrinterOperationBase<Void> {

    private static final long serialVersionUID = 1L;

    public NetworkDefaulter(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    @Override
    public Void execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            SGD.SET("device.restore_defaults", "ip", connection);
        } else {
            new PrinterCommandImpl("{}{\"device.restore_defaults\":\"ip\"}").sendAndWaitForValidJsonResponse(connection);
        }
        return null;
    }
}
