/*
 * Points one of a printer's two weblink connection slots at an HTTPS server address and checks
 * that the printer connects to it. configure validates the address, opens the connection, reads a
 * fixed set of printer settings and passes them to getSettingsToConfigure, which picks the slot
 * (stored in weblinkLocationToSet) and builds the map of settings to write. If that map is not
 * empty, the values are written, the printer is reset and the connection is reestablished after a
 * wait. verifyPrinterNumConnections then reads the chosen slot's connection count, so
 * getSettingsToConfigure must run first. Each step is reported to the caller's updater and kept in
 * myState, while myStatus holds the overall outcome.
 */
package com.zebra.sdk.weblink;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.settings.SettingsValues;
import com.zebra.sdk.util.internal.Sleeper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.validator.routines.RegexValidator;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * Configures a printer for Weblink.
 */
public class WeblinkConfigurator {
    
    /**
     * Replaced by the reconnection callback after a reset, so every later call in the same
     * configure run uses the new connection.
     */
    Connection connection;
    /**
     * Last state passed to the updater; configure repeats it in its finally block.
     */
    WeblinkConfigurationState myState;
    ConfigurationStatus myStatus;
    /**
     * Filled on first use by getPrinterLanguage and reused by every later read and write of
     * settings; nothing clears it after a reconnect.
     */
    private PrinterLanguage printerLanguage = null;
    /**
     * Cached the same way by getLinkOsVersionInfo and passed with the language to SettingsValues.
     */
    private LinkOsInformation linkOsVersion = null;
    /**
     * Taken from the open connection before any reset, because reconnectToPrinter needs it once
     * the printer is back up.
     */
    private ConnectionReestablisher reestablisher;
    /**
     * Null until getSettingsToConfigure picks a slot; isConnected and verifyPrinterNumConnections
     * read it to choose which connection count to check.
     */
    private WeblinkLocationToSet weblinkLocationToSet;

    enum WeblinkLocationToSet {
        SET_LOCATION_1,
        SET_LOCATION_2
    }

    /**
     * Constructor
     * @param connection The connection with which to communicate to the printer.
     */
    public WeblinkConfigurator(Connection connection) {
        // The connection is not opened here; configure opens it.
        this.connection = connection;
        this.myState = WeblinkConfigurationState.ConnectToPrinter;
        this.myStatus = ConfigurationStatus.NOT_STARTED;
    }

    /**
     * Constructor
     * @param discoveredPrinter A discovered printer whose connection is used.
     */
    public WeblinkConfigurator(DiscoveredPrinter discoveredPrinter) {
        this(discoveredPrinter.getConnection());
    }

    /**
     * True only when the key is present and its value is not exactly "0": "2" gives true, a
     * missing key gives false, and any other text such as "00" also gives true.
     */
    private boolean checkConnection(final String key, final Map<String, String> settings) {
        String val = settings.get(key);
        return val != null && !val.equals("0");
    }

    private void connectToPrinter() throws ConnectionException {
        this.connection.open();
    }

    /**
     * A "?" reply means the printer has no such setting, which is taken to mean it is not a
     * Link-OS printer.
     */
    private LinkOsInformation getLinkOsVersionInfo() throws ConnectionException, NotALinkOsPrinterException {
        if (this.linkOsVersion == null) {
            String versionString = SGD.GET("appl.link_os_version", this.connection);
            if (versionString.equals("?")) {
                throw new NotALinkOsPrinterException();
            }
            this.linkOsVersion = new LinkOsInformation(versionString);
        }
        return this.linkOsVersion;
    }

    /**
     * Same caching and "?" rule as the version, for the printer's command language.
     */
    private PrinterLanguage getPrinterLanguage() throws ConnectionException, NotALinkOsPrinterException, ZebraPrinterLanguageUnknownException {
        if (this.printerLanguage == null) {
            String languagesString = SGD.GET("device.languages", this.connection);
            if (languagesString.equals("?")) {
                throw new NotALinkOsPrinterException();
            }
            this.printerLanguage = PrinterLanguage.getLanguage(languagesString);
        }
        return this.printerLanguage;
    }

    /**
     * Language and version are looked up first because SettingsValues needs both; after the first
     * call they come from the cache, so polling costs only the settings read.
     */
    private Map<String, String> getSettings() throws ConnectionException, ZebraIllegalArgumentException, NotALinkOsPrinterException, ZebraPrinterLanguageUnknownException {
        List<String> settingsNames = new ArrayList<String>();
        settingsNames.add("rtc.date");
        settingsNames.add("weblink.ip.conn1.location");
        settingsNames.add("weblink.ip.conn2.location");
        settingsNames.add("weblink.ip.conn1.num_connections");
        settingsNames.add("weblink.ip.conn2.num_connections");
        settingsNames.add("appl.link_os_version");

        this.printerLanguage = getPrinterLanguage();
        this.linkOsVersion = getLinkOsVersionInfo();

        return new SettingsValues().getValues(settingsNames, this.connection, this.printerLanguage, this.linkOsVersion);
    }

    /**
     * Returns the settings to write in insertion order; an empty map means the printer already
     * holds the address in the chosen slot and its clock is recent enough.
     */
    private Map<String, String> getSettingsToConfigure(final String url, final WeblinkAddressStrategy addressStrategy, final WeblinkConfigurationStateUpdater updateRunnable, final Map<String, String> printerSettings) throws ZebraWeblinkException {
        updateState(updateRunnable, WeblinkConfigurationState.ConfigureWeblink);
        AbstractMap<String, String> settingsToConfigure = new LinkedHashMap<String, String>();

        // A clock older than the cutoff gets the cutoff date written, which by itself makes the
        // map non-empty and so forces a reset.
        if (rtcTooOld(printerSettings)) {
            settingsToConfigure.put("rtc.date", "01-01-2013");
        }

        String weblinkLocation1 = null;
        String weblinkLocation2 = null;
        // A missing key throws; a key present with a null value instead takes the reset branch at
        // the end.
        if (printerSettings.containsKey("weblink.ip.conn1.location")) {
            weblinkLocation1 = printerSettings.get("weblink.ip.conn1.location");
        } else {
            throw new ZebraWeblinkException("Weblink settings not retrieved");
        }
        if (weblinkLocation1 != null) {
            boolean conn1Connected = checkConnection("weblink.ip.conn1.num_connections", printerSettings);
            if (printerSettings.containsKey("weblink.ip.conn2.location")) {
                weblinkLocation2 = printerSettings.get("weblink.ip.conn2.location");
            } else {
                throw new ZebraWeblinkException("Weblink settings not retrieved");
            }
            boolean conn2Connected = checkConnection("weblink.ip.conn2.num_connections", printerSettings);
            // The address is in both slots: one slot keeps it and the other is cleared, slot 1
            // kept only under FORCE_CONNECTION_1, slot 2 otherwise.
            if (weblinkLocation1.equalsIgnoreCase(url) && weblinkLocation2.equalsIgnoreCase(url)) {
                /*just to be safe, to make sure the url isn't set to both connection 1 and connection 2*/
                if (addressStrategy == WeblinkAddressStrategy.FORCE_CONNECTION_1) {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_1;
                    updateRunnable.progressUpdate("Both weblink locations set to " + url + ", clearing location 2");
                    settingsToConfigure.put("weblink.ip.conn2.location", "");
                } else {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_2;
                    updateRunnable.progressUpdate("Both weblink locations set to " + url + ", clearing location 1");
                    settingsToConfigure.put("weblink.ip.conn1.location", "");
                }
            } else if (weblinkLocation1.equalsIgnoreCase(url)) {
                // Slot 1 holds the address but slot 2 is forced, so the address moves to slot 2
                // and slot 1 is cleared.
                if (addressStrategy == WeblinkAddressStrategy.FORCE_CONNECTION_2) {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_2;
                    updateRunnable.progressUpdate("Weblink location 1 already set to " + url + ", configuring for location 2");
                    settingsToConfigure.put("weblink.ip.conn2.location", url);
                    settingsToConfigure.put("weblink.ip.conn1.location", "");
                } else {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_1;
                    // No location is written here; the restart and reconnect states are only
                    // reported, and a real reset happens only if the map still holds another
                    // write, such as the clock date.
                    if (true == conn1Connected) {
                        updateRunnable.progressUpdate("Weblink location 1 already connected to " + url);
                        updateState(updateRunnable, WeblinkConfigurationState.RestartPrinter);
                        updateState(updateRunnable, WeblinkConfigurationState.ReconnectToPrinter);
                    } else {
                        updateRunnable.progressUpdate("Weblink location 1 already set to " + url);
                    }
                }
            } else if (weblinkLocation2.equalsIgnoreCase(url)) {
                // Mirror of the slot 1 case: a forced slot 1 moves the address there and clears
                // slot 2.
                if (addressStrategy == WeblinkAddressStrategy.FORCE_CONNECTION_1) {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_1;
                    updateRunnable.progressUpdate("Weblink location 2 already set to " + url + ", configuring for location 1");
                    settingsToConfigure.put("weblink.ip.conn1.location", url);
                    settingsToConfigure.put("weblink.ip.conn2.location", "");
                } else {
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_2;
                    if (true == conn2Connected) {
                        updateRunnable.progressUpdate("Weblink location 2 already connected to " + url);
                        updateState(updateRunnable, WeblinkConfigurationState.RestartPrinter);
                        updateState(updateRunnable, WeblinkConfigurationState.ReconnectToPrinter);
                    } else {
                        updateRunnable.progressUpdate("Weblink location 2 already set to " + url);
                    }
                }
            } else {
                // Neither slot holds the address.
                switch(addressStrategy) {
                case AUTO_SELECT:
                    if (!weblinkLocation2.isEmpty() && isValidWeblinkUrl(weblinkLocation2) && (weblinkLocation1.isEmpty() || !isValidWeblinkUrl(weblinkLocation1) || (conn2Connected && !conn1Connected))) {
                        settingsToConfigure.put("weblink.ip.conn1.location", url);
                        this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_1;
                    } else {
                        settingsToConfigure.put("weblink.ip.conn2.location", url);
                        this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_2;
                    }
                    break;
                case FORCE_CONNECTION_1:
                    settingsToConfigure.put("weblink.ip.conn1.location", url);
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_1;
                    break;
                case FORCE_CONNECTION_2:
                    settingsToConfigure.put("weblink.ip.conn2.location", url);
                    this.weblinkLocationToSet = WeblinkLocationToSet.SET_LOCATION_2;
                    break;
                default:
                    break;
                }
                // The slot number in the message is read back from weblinkLocationToSet, so it
                // matches whichever case above set it.
                updateRunnable.progressUpdate("Setting weblink location " + (this.weblinkLocationToSet == WeblinkLocationToSet.SET_LOCATION_1 ? "1" : "2") + " to " + url);
            }

            return settingsToConfigure;
        } else {
            //there was a failure reading a weblink setting, reset the printer
            try {
                // A failure to send the reset is ignored, so the caller still gets the exception
                // about unreadable settings.
                SGD.SET("device.reset", "", connection);
            } catch (ConnectionException e) {
                //ignore, we want to return a ZebraWeblinkException (failed reading weblink settings)
            }
            throw new ZebraWeblinkException("Weblink settings unavailable. Rebooting printer. Please try again.");
        }
    }

    /**
     * True only when the chosen slot's count parses to a number above zero; a missing or
     * non-numeric count throws NumberFormatException, which the caller treats as not connected.
     */
    private boolean isConnected(Map<String, String> printerSettings) {
        boolean connected = true;
        int connectionNumber = -1;
        switch(this.weblinkLocationToSet) {
        case SET_LOCATION_1:
            connectionNumber = Integer.parseInt(printerSettings.get("weblink.ip.conn1.num_connections"));
            break;
        case SET_LOCATION_2:
            connectionNumber = Integer.parseInt(printerSettings.get("weblink.ip.conn2.num_connections"));
            break;
        }
        if (connectionNumber <= 0) {
            connected = false;
        }
        return connected;
    }

    /**
     * Waits 30 seconds for the printer to go down and come back before asking the reestablisher;
     * its callback swaps in the printer's new connection.
     */
    private void reconnectToPrinter(final WeblinkConfigurationStateUpdater updateRunnable) throws ConnectionException, ZebraPrinterLanguageUnknownException, DiscoveryException, TimeoutException {
        updateState(updateRunnable, WeblinkConfigurationState.ReconnectToPrinter);
        Sleeper.sleep(30000);
        this.reestablisher.reestablishConnection(new PrinterReconnectionHandler() {
            @Override
            public void printerOnline(ZebraPrinterLinkOs printer, String language) {
                WeblinkConfigurator.this.connection = printer.getConnection();
            }
        });
    }

    /**
     * The connection is closed right after the reset so that no later call uses the old one.
     */
    private void restartPrinter(final WeblinkConfigurationStateUpdater updateRunnable) throws ConnectionException {
        updateState(updateRunnable, WeblinkConfigurationState.RestartPrinter);
        SGD.SET("device.reset", "", connection);
        connection.close();
    }

    /**
     * Compares the printer's clock with a fixed cutoff, both as MM-dd-yyyy: "12-31-2012" gives
     * true and "01-01-2013" false. A missing or unparsable date also gives false, so no date is
     * written.
     */
    private boolean rtcTooOld(Map<String, String> printerSettings) {
        String rtcDateString = printerSettings.get("rtc.date");

        DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
        try {
            Date rtcDate = formatter.parse(rtcDateString);
            Date oldestAllowableDate = formatter.parse("01-01-2013");
            if (rtcDate.before(oldestAllowableDate)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The updater is told first, then the field is updated, so getCurrentState matches what the
     * updater last saw.
     */
    private void updateState(final WeblinkConfigurationStateUpdater updateRunnable, final WeblinkConfigurationState configurationState) {
        updateRunnable.updateState(configurationState);
        this.myState = configurationState;
    }

    /**
     * Throws unless the chosen slot shows at least one connection; only printers whose Link-OS
     * major version is 2 or higher are checked at all, and lower versions always fail.
     */
    private void verifyPrinterNumConnections(final Map<String, String> settingsToConfigure, final Map<String, String> printerSettings, final WeblinkConfigurationStateUpdater updateRunnable) throws ConnectionException, NotALinkOsPrinterException, ZebraPrinterLanguageUnknownException, ZebraWeblinkException {
        updateState(updateRunnable, WeblinkConfigurationState.VerifyWeblinkConnection);
        // The version comes from the settings read before any reset, not from a fresh query.
        LinkOsInformation linkOsVersion = new LinkOsInformation(printerSettings.get("appl.link_os_version"));
        int major = linkOsVersion.getMajor();
        boolean connected = false;
        if (major >= 2) {
            try {
                // printerSettings holds values read before any change. When nothing was changed, a
                // slot that was already connected returns at once without polling.
                if (this.weblinkLocationToSet == WeblinkLocationToSet.SET_LOCATION_1) {
                    if (settingsToConfigure.isEmpty() && Integer.parseInt(printerSettings.get("weblink.ip.conn1.num_connections")) > 0) {
                        return;
                    }
                } else if (this.weblinkLocationToSet == WeblinkLocationToSet.SET_LOCATION_2) {
                    if (settingsToConfigure.isEmpty() && Integer.parseInt(printerSettings.get("weblink.ip.conn2.num_connections")) > 0) {
                        return;
                    }
                }
                // One read plus up to five retries 2 seconds apart, so about 10 seconds of waiting
                // before giving up.
                connected = isConnected(getSettings());
                int count = 0;
                while (false == connected && count < 5) {
                    Sleeper.sleep(2000);
                    connected = isConnected(getSettings());
                    count++;
                }
            } catch (ZebraIllegalArgumentException e) {
                // The settings read failed on an argument, so the cause is wrapped as a weblink
                // error.
                throw new ZebraWeblinkException(e);
            } catch (NumberFormatException e) {
                // A count that is not a number ends polling and is reported as a failed
                // verification.
                connected = false;
            }
        }
        if (!connected) {
            throw new ZebraWeblinkException("Could not verify the connection to the Zebra Weblink server. You may need to review the printer weblink logs and/or the server logs if there are any connection issues.");
        }
    }

    /**
     * Configures the printer for Weblink.
     * @param url The new weblink server address.

     * @param addressStrategy The address strategy to use.

     * @param updateRunnable The update runnable for keeping track of how the configuration is coming along. Is updated on each step of the configuration sequence.
     * @throws ZebraWeblinkException if a failure occurs during configuration.
     */
    public void configure(final String url, final WeblinkAddressStrategy addressStrategy, final WeblinkConfigurationStateUpdater updateRunnable) throws ZebraWeblinkException {
        /*
		 * Connect to printer
		 * Get settings values
		 * Configure server address and/or date
		 * If something was configured
		 * 		Reset printer
		 * 		Reconnect to printer
		 * 		Verify weblink connected
		 */

        this.myStatus = ConfigurationStatus.IN_PROCESS;
        // Reported before the address is checked, so even an invalid address produces a state
        // update.
        updateState(updateRunnable, WeblinkConfigurationState.ConnectToPrinter);

        // Rejected before any connection is made; the current state is sent again so the updater
        // sees the failed status.
        if (url == null || url.isEmpty() || !isValidWeblinkUrl(url)) {
            this.myStatus = ConfigurationStatus.CONFIGURATION_FAILED;
            updateState(updateRunnable, this.myState);
            throw new ZebraWeblinkException("Invalid weblink address.");
        }

        try {
            connectToPrinter();
            // Reconnection attempts may take up to 240000 ms, that is four minutes.
            this.reestablisher = connection.getConnectionReestablisher(240000L);
            updateState(updateRunnable, WeblinkConfigurationState.GetSettings);
            Map<String, String> printerSettings = getSettings();
            Map<String, String> updatedSettings = getSettingsToConfigure(url, addressStrategy, updateRunnable, printerSettings);
            // Writing, resetting and reconnecting happen only when something must change;
            // otherwise the printer is left running.
            if (updatedSettings.size() > 0) {
                new SettingsValues().setValues(updatedSettings, this.connection, this.printerLanguage, this.linkOsVersion);
                // One second passes between writing the settings and sending the reset.
                Sleeper.sleep(1000);
                restartPrinter(updateRunnable);
                reconnectToPrinter(updateRunnable);
            }
            // Runs whether or not anything was written, using both the planned changes and the
            // settings read first.
            verifyPrinterNumConnections(updatedSettings, printerSettings, updateRunnable);
            this.myStatus = ConfigurationStatus.SUCCESSFULLY_COMPLETED;
        } catch (ZebraWeblinkException e) {
            this.myStatus = ConfigurationStatus.CONFIGURATION_FAILED;
            throw e;
        } catch (Exception e) {
            this.myStatus = ConfigurationStatus.CONFIGURATION_FAILED;
            throw new ZebraWeblinkException(e);
        } finally {
            // After a reconnect this closes the reestablished connection, since the field was
            // replaced by the callback.
            if (this.connection != null) {
                /*
				 * actual printer restart doesn't happen until after the new
				 * weblink settings are read.  So it is possible that connecting
				 * to the printer early in the configure process was successful,
				 * but an exception occurred during reset (if a reset was even
				 * necessary).  At that point you definitely should not be connected
				 * to the printer!
				 */
                try {
                    this.connection.close();
                } catch (ConnectionException e) {
                }
            }
            // The final state is sent again after the status is set, so the updater sees the end
            // of the run.
            updateState(updateRunnable, this.myState);
        }
    }

    /**
     * Returns the current state of the configuration state machine.
     * @return The current weblink configuration state.
     */
    public WeblinkConfigurationState getCurrentState() {
        return this.myState;
    }

    /**
     * Returns the status of the configuration, such as {@link ConfigurationStatus#SUCCESSFULLY_COMPLETED}, {@link ConfigurationStatus#CONFIGURATION_FAILED} or {@link ConfigurationStatus#IN_PROCESS}.
     * @return The current status.
     */
    public ConfigurationStatus getStatus() {
        return this.myStatus;
    }

    /**
     * Determines if the URL is a valid Weblink URL
     *
     * @param url the URL to check
     * @return True if the URL is valid, false otherwise
     */
    public boolean isValidWeblinkUrl(String url) {
        String[] schemes = {"https"};
        String regex = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{1,63}(:\\d+)?$";
        RegexValidator domainValidator = new RegexValidator(regex);
        UrlValidator validator = new UrlValidator(schemes, domainValidator, UrlValidator.ALLOW_LOCAL_URLS);
        return validator.isValid(url);
    }

}
