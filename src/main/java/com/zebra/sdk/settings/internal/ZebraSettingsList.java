package com.zebra.sdk.settings.internal;

import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

import java.util.Map;

/**
 * A source of all of a printer's settings, keyed on the setting name.
 */
public interface ZebraSettingsList {

  Map<String, Setting> getAllSettings() throws SettingsException;
}
