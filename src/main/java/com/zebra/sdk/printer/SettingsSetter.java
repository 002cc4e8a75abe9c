package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.settings.SettingsException;

import java.util.Map;

/**
 * Allows setting the printer setting via a Map object.
 */
public class SettingsSetter {

    /**
     * Only static methods are offered, so instances are never created.
     */
    private SettingsSetter() {
        // Nothing to do.
    }

    /**
     * Process a set of printer settings and apply them to a specified printer.
     *
     * @param inPrinterAddress
     *            - Address of the printer to set the configuration settings on.
     * @param inSettingsToSet
     *            - A map of settings to be applied to the printer specified by
     *            the inPrinterAddress parameter.
     * @return The result of processing the settings, or null if the printer language could not be determined.
     * @throws ConnectionException - if an error occurs while attempting to connect to the printer
     * @throws SettingsException - if there is an error with any setting
     */
    public static Map<String, String> process(String inPrinterAddress, Map<String, String> inSettingsToSet)
            throws ConnectionException, SettingsException {
        Map<String, String> settingErrors = null;
        ZebraPrinter printer;
        Connection connection = null;
        try {
            // If build throws, connection stays null and the finally block skips close.
            connection = ConnectionBuilderInternal.build(inPrinterAddress);
            connection.open();

            printer = ZebraPrinterFactory.getInstance(connection);
            settingErrors = ZebraPrinterFactory.createLinkOsPrinter(printer).processSettingsViaMap(inSettingsToSet);

        } catch (ZebraPrinterLanguageUnknownException e) {
            // An unknown printer language is only logged, so the method returns null instead of
            // throwing. Connection and settings errors still propagate to the caller.
            e.printStackTrace();
        } finally {
            // Close runs after success and after any exception, including a failed open.
            if (connection != null) {
                connection.close();
            }
        }

        return settingErrors;
    }

}
