package com.zebra.sdk.device;

import com.zebra.sdk.printer.internal.ProfileHelper;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings held by a profile zip file (see ProfileHelper for its layout).
 */
public class Profile {

    private Map<String, Setting> settings;

    /**
     * @param pathToProfile the profile zip file
     * @throws SettingsException if the profile holds no settings or they cannot be parsed
     * @throws IOException if the file cannot be read
     */
    public Profile(String pathToProfile) throws SettingsException, IOException {
        settings = ProfileHelper.getSettingsFromProfile(pathToProfile);
        if (settings.isEmpty()) {
            throw new SettingsException("The profile holds no settings");
        }
    }

    /**
     * @return the values of the settings that may be cloned onto another printer, by name
     */
    public Map<String, String> getClonableSettingValues() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Setting> setting : settings.entrySet()) {
            if (setting.getValue().isClone()) {
                values.put(setting.getKey(), setting.getValue().getValue());
            }
        }
        return values;
    }
}
