package com.zebra.sdk.printer.internal;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.settings.internal.AlertsUtilLinkOs;
import com.zebra.sdk.settings.internal.PrinterlessConnection;
import com.zebra.sdk.settings.internal.SettingsBuilder;
import com.zebra.sdk.util.internal.ZipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout of a profile (or backup) zip file. Besides one entry per stored object (named by its
 * path, e.g. "E:LOGO.GRF", holding a download command for it), a profile may hold these entries:
 * <ul>
 * <li>{@code settings.json}: the printer's settings as {@code {"allconfig":{...}}} (SettingsBuilder's
 * allconfig JSON);</li>
 * <li>{@code alerts.json}: the printer's reply to the configured alerts query,
 * {@code {"alerts.configured":"<alerts, separated by |>"}};</li>
 * <li>{@code profileSupplement.txt}: data sent to the printer as it is;</li>
 * <li>{@code firmwareFile.txt} and {@code firmwareFileUserSpecifiedName.txt}: a firmware file and
 * its name.</li>
 * </ul>
 */
public class ProfileHelper {

    public static final String SETTINGS_ENTRY = "settings.json";
    public static final String ALERTS_ENTRY = "alerts.json";
    public static final String SUPPLEMENT_ENTRY = "profileSupplement.txt";
    public static final String FIRMWARE_ENTRY = "firmwareFile.txt";
    public static final String FIRMWARE_NAME_ENTRY = "firmwareFileUserSpecifiedName.txt";

    private static final List<String> SPECIAL_ENTRIES = Arrays.asList(SETTINGS_ENTRY, ALERTS_ENTRY, SUPPLEMENT_ENTRY, FIRMWARE_ENTRY, FIRMWARE_NAME_ENTRY);

    private ProfileHelper() {
    }

    /**
     * @param pathToProfile the profile zip file
     * @return the alerts the profile holds; none if it has no alerts entry
     * @throws IOException if the file cannot be read
     * @throws SettingsException if the alerts entry cannot be parsed
     */
    public static List<PrinterAlert> getAlertsFromJson(String pathToProfile) throws IOException, SettingsException {
        byte[] alerts = new ZipUtil(pathToProfile).extractEntry(ALERTS_ENTRY);
        if (alerts.length == 0) {
            return new ArrayList<PrinterAlert>();
        }
        try {
            // The alerts parser reads the stored reply as if the printer had just sent it.
            return new AlertsUtilLinkOs(new PrinterlessConnection(alerts)).getAlerts();
        } catch (ZebraIllegalArgumentException e) {
            throw new SettingsException(e.getLocalizedMessage());
        }
    }

    /**
     * @param pathToProfile the profile zip file
     * @return the settings the profile holds, by name; empty if it has no settings entry
     * @throws IOException if the file cannot be read
     * @throws SettingsException if the settings entry cannot be parsed
     */
    public static Map<String, Setting> getSettingsFromProfile(String pathToProfile) throws IOException, SettingsException {
        Map<String, Setting> settings = new LinkedHashMap<String, Setting>();
        byte[] settingsJson = new ZipUtil(pathToProfile).extractEntry(SETTINGS_ENTRY);
        if (settingsJson.length > 0) {
            try {
                new SettingsBuilder(settings).parse(settingsJson);
            } catch (ZebraIllegalArgumentException e) {
                throw new SettingsException(e.getLocalizedMessage());
            }
        }
        return settings;
    }

    /**
     * @param entryName the name of an entry of a profile
     * @return true for the settings, alerts, supplement and firmware entries, false for stored
     *         objects
     */
    public static boolean isSpecialProfileFile(String entryName) {
        return SPECIAL_ENTRIES.contains(entryName);
    }
}
