package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Processes a map of settings: a null value reads the setting, any other value writes it. Over JSON the whole map goes
 * as one request ({@code {}{"a":null,"b":"1"}}) and the printer's reply object is returned as a map. On a printing
 * channel in line print mode each entry goes as its own SGD getvar or setvar, and the values read are returned.
 */
public class SettingsUpdaterOperation extends PrinterOperationBase<Map<String, String>> {

    private static final long serialVersionUID = 1L;

    private Map<String, String> settings;

    public SettingsUpdaterOperation(Connection connection, Map<String, String> settings, PrinterLanguage printerLanguage) {
        super(connection, printerLanguage);
        this.settings = settings;
    }

    public Map<String, String> process() throws ConnectionException {
        return execute();
    }

    @Override
    public Map<String, String> execute() throws ConnectionException {
        selectStatusChannelIfOpen();
        if (isPrintingChannelInLineMode()) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                if (entry.getValue() == null) {
                    values.put(entry.getKey(), SGD.GET(entry.getKey(), connection));
                } else {
                    SGD.SET(entry.getKey(), entry.getValue(), connection);
                }
            }
            return values;
        }
        byte[] response = connection.sendAndWaitForValidResponse(JsonHelper.buildSetCommand(settings), connection.getMaxTimeoutForRead(),
                connection.getTimeToWaitForMoreData(), new JsonValidator());
        try {
            return JsonHelper.parseGetResponse(response);
        } catch (ZebraIllegalArgumentException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }
}
