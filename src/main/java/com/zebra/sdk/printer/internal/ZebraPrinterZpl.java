package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.settings.internal.JsonValidator;
import com.zebra.sdk.util.internal.StringUtilities;

import java.io.IOException;
import java.util.Map;

public class ZebraPrinterZpl extends ZebraPrinterA {

    /**
     * Caches the control language. Once it is set, obtainLanguage returns it without asking the
     * printer again. setConnection leaves it in place.
     */
    PrinterLanguage language = null;

    public ZebraPrinterZpl(Connection connection) {
        super(connection);
        fileUtil = new FileUtilZpl(connection);
        formatUtil = new FormatUtilZpl(connection);
        graphicsUtil = new GraphicsUtilZpl(connection);
        toolsUtil = new ToolsUtilZpl(connection);
    }

    /**
     * Get the printer's language (CPCL, ZPL, etc.) based on a JSON value
     * @param connection Connection to use in get command
     * @return A printer language
     * @throws ConnectionException Thrown if connection fails.
     * @throws ZebraPrinterLanguageUnknownException Thrown if language is unknown and/or unrecognized.
     */
    private PrinterLanguage getLanguageViaJson(final Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {

        // Asks for device.languages with a null value. The reply is read back as a key-value map
        // under the same key.
        final String getJson = "{}{\"device.languages\":null}";
        byte[] response = connection.sendAndWaitForValidResponse(
                getJson.getBytes(),
                connection.getMaxTimeoutForRead(),
                connection.getTimeToWaitForMoreData(),
                new JsonValidator());

        try {
            // A reply that cannot be parsed becomes ZebraPrinterLanguageUnknownException rather
            // than an IOException.
            Map<String, String> jsonResponse = StringUtilities.convertKeyValueJsonToMap(response);

            return PrinterLanguage.getLanguage(jsonResponse.get("device.languages"));
        } catch (IOException e) {
            throw new ZebraPrinterLanguageUnknownException("Zebra printer language could not be determined for " + connection.toString());
        }
    }

    /**
     * Get the printer's printer language (CPCL, ZPL, etc.) based on a return from an SGD get command
     * @param connection Connection to use in SGD get command
     * @return A printer language
     * @throws ConnectionException Thrown if connection fails.
     * @throws ZebraPrinterLanguageUnknownException Thrown if language is unknown and/or
     * unrecognized or connection fails
     */
    private PrinterLanguage getLanguageViaSgd(final Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        final String deviceLanguagesSGD = SGD.GET("device.languages", connection);
        return PrinterLanguage.getLanguage(deviceLanguagesSGD);
    }

    /**
     * @param connection Connection to use when querying printer for it's printer language.
     * @return A printer language
     * @throws ConnectionException Thrown if connection fails.
     * @throws ZebraPrinterLanguageUnknownException Thrown if language is unknown and/or unrecognized.
     */
    private PrinterLanguage obtainLanguage(final Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        // A cached value wins, so the printer is only queried while nothing has been stored yet.
        return (this.language == null) ? queryPrinterLanguage(connection) : this.language;
    }

    /**
     * A multichannel connection whose status channel is closed falls through to an SGD get on the
     * multichannel connection itself.
     */
    private PrinterLanguage queryPrinterLanguage(final Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {

        // A multichannel connection with an open status channel, or a status connection, is queried
        // over JSON. All other cases use an SGD get command.
        if (connection instanceof MultichannelConnection) {
            final MultichannelConnection multiConnection = (MultichannelConnection) connection;
            if (multiConnection.getStatusChannel().isConnected()) {
                return getLanguageViaJson(multiConnection.getStatusChannel());
            }
        } else if (connection instanceof StatusConnection) {
            return getLanguageViaJson(connection);
        }
        return getLanguageViaSgd(connection);
    }

    @Override
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        // A new status object is built on every call, so each call reads fresh status.
        return new PrinterStatusZpl(connection);
    }

    @Override
    public PrinterLanguage getPrinterControlLanguage() {

        // Make a best effort to determine the control language and default to ZPL
        try {
            // Any failure, including an unrecognized language, stores ZPL. Later calls then return
            // ZPL from the cache and never retry the query.
            language = obtainLanguage(connection);
        } catch (Exception e) {
            // Issue getting control language on the current connection treat this like it was a ZPL
            // printer.
            language = PrinterLanguage.ZPL;
        }

        return language;
    }
    
    @Override
    public void setConnection(Connection connection) {
        // The helpers are rebuilt so none keeps the old connection. Keep this list in step with
        // the constructor.
        this.connection = connection;
        this.fileUtil = new FileUtilZpl(this.connection);
        this.formatUtil = new FormatUtilZpl(this.connection);
        this.graphicsUtil = new GraphicsUtilZpl(this.connection);
        this.toolsUtil = new ToolsUtilZpl(this.connection);
    }
}
