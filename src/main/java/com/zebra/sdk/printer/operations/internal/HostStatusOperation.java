package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.internal.PrinterStatusZpl;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.JsonValidator;
import com.zebra.sdk.settings.internal.PrinterlessConnection;

import java.util.Collections;

/**
 * Reads the printer's host status through the setting {@code device.host_status}, whose value is the text of the
 * printer's ~HS reply. On a printing channel in line print mode it sends {@code ! U1 getvar "device.host_status"};
 * otherwise {@code {}{"device.host_status":null}}, whose reply is {@code {"device.host_status":"<~HS reply>"}}. The
 * text is parsed as the reply to ~HS.
 */
public class HostStatusOperation extends PrinterOperationBase<PrinterStatus> {

    private static final long serialVersionUID = 1L;

    public HostStatusOperation(Connection connection, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
    }

    private String getHostStatus() throws ConnectionException {
        if (isPrintingChannelInLineMode()) {
            return SGD.GET("device.host_status", connection);
        }
        byte[] response = connection.sendAndWaitForValidResponse(JsonHelper.buildQuery(Collections.singletonList("device.host_status")),
                connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());
        try {
            return JsonHelper.parseGetResponse(response).get("device.host_status");
        } catch (ZebraIllegalArgumentException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    @Override
    public PrinterStatus execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        String hostStatus = getHostStatus();
        if (hostStatus == null) {
            throw new ConnectionException("No host status in the response from the printer");
        }
        // The status parser sends ~HS and reads one reply; the connection without a printer answers it with the text.
        return new PrinterStatusZpl(new PrinterlessConnection(hostStatus.getBytes()));
    }
}
