package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;

/**
 * Calibrates the printer (media and ribbon sensors). On a printing channel in line print mode it sends
 * {@code ! U1 do "zpl.calibrate" ""}; otherwise {@code {}{"zpl.calibrate":""}}, waiting for the JSON reply.
 */
public class PrinterCalibrator extends PrinterOperationBase<Void> {

    private static final long serialVersionUID = 1L;

    public PrinterCalibrator(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    @Override
    public Void execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            SGD.DO("zpl.calibrate", "", connection);
        } else {
            new PrinterCommandImpl("{}{\"zpl.calibrate\":\"\"}").sendAndWaitForValidJsonResponse(connection);
        }
        return null;
    }
}
