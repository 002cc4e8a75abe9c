package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.FileUtilLinkOs;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.SettingsProvider;

import java.io.InputStream;
import java.util.List;

/**
 * A Link-OS printer: everything a ZebraPrinter does, plus settings, alerts, profiles, objects,
 * fonts, firmware updates and network tools.
 */
public interface ZebraPrinterLinkOs extends ZebraPrinter, FileUtilLinkOs, FormatUtilLinkOs, ProfileUtil, FirmwareUpdaterLinkOs, SettingsProvider {

    void configureAlert(PrinterAlert alert) throws ConnectionException;

    void configureAlerts(List<PrinterAlert> alerts) throws ConnectionException;

    List<PrinterAlert> getConfiguredAlerts() throws ConnectionException, ZebraIllegalArgumentException;

    void removeAlert(PrinterAlert alert) throws ConnectionException;

    void removeAllAlerts() throws ConnectionException;

    /**
     * Stores a font on the printer as a TrueType extension font (.TTE).
     */
    void downloadTteFont(InputStream fontFile, String formatName) throws ConnectionException;

    void downloadTteFont(String fontFilePath, String formatName) throws ConnectionException;

    /**
     * Stores a font on the printer as a TrueType font (.TTF).
     */
    void downloadTtfFont(InputStream fontFile, String formatName) throws ConnectionException;

    void downloadTtfFont(String fontFilePath, String formatName) throws ConnectionException;

    /**
     * @return the SNMP community name used for reading, "public" by default
     */
    String getGetCommunityName();

    void setGetCommunityName(String getCommunityName);

    LinkOsInformation getLinkOsInformation();

    /**
     * @return the printer's TCP port table
     */
    List<TcpPortStatus> getPortStatus() throws ConnectionException;

    void printDirectoryLabel() throws ConnectionException;

    void printNetworkConfigurationLabel() throws ConnectionException;

    void resetNetwork() throws ConnectionException;

    void restoreNetworkDefaults() throws ConnectionException;

    /**
     * Sets the printer's real-time clock.
     */
    void setClock(String dateTime) throws ConnectionException, ZebraIllegalArgumentException;
}
