package com.zebra.sdk.settings;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for getting/setting settings on a Printer.
 *
 */
public interface SettingsProvider {

  /**
   * Gets all settings on the printer, keyed on the setting name.
   *
   * @return map of all settings
   * @throws SettingsException
   *           the settings exception
   */
  public Map<String, Setting> getAllSettings() throws SettingsException;

  /**
   * Gets all settings as a map containing the setting name as the key and the setting value as the value.
   * 
   * Note: On firmware without the ability to send SGD commands over the raw port, will throw an Exception if the printer is in line mode
   *
   * @return Map
   * @throws SettingsException
   *           the settings exception
   */
  public Map<String, String> getAllSettingValues() throws SettingsException;

  /**
   * Returns the setting value for the given setting.
   *
   * @param settingName
   *          the setting name
   * @return the setting value
   * @throws ConnectionException
   *           the connection exception
   * @throws ZebraIllegalArgumentException
   *           the zebra illegal argument exception
   */
  public String getSettingValue(String settingName) throws ConnectionException, ZebraIllegalArgumentException, SettingsException;

  /**
   * Returns an map of setting names/values for the given settings.
   *
   * @param list
   *          String List of settings
   * @return the settings
   * @throws ConnectionException
   *           the connection exception
   * @throws ZebraIllegalArgumentException
   *           the zebra illegal argument exception
   */
  public Map<String, String> getSettingsValues(List<String> list) throws ConnectionException, ZebraIllegalArgumentException, SettingsException;

  /**
   * Returns a set of all the settings on the printer.
   *
   * @return the all settings
   * @throws SettingsException
   *           the settings exception
   */
  public Set<String> getAvailableSettings() throws SettingsException;

  /**
   * Gets the setting range.
   *
   * @param settingName
   *          the setting name
   * @return the setting range
   * @throws SettingsException
   *           the settings exception
   */
  public String getSettingRange(String settingName) throws SettingsException;

  /**
   * Gets the setting type.
   *
   * @param settingName
   *          the setting name
   * @return the setting type
   * @throws SettingsException
   *           the settings exception
   */
  public String getSettingType(String settingName) throws SettingsException;

  /**
   * Checks if the setting is valid for the given value.
   *
   * @param settingName
   *          the setting name
   * @param value
   *          the value
   * @return true, if is setting valid
   * @throws SettingsException
   *           the settings exception
   */
  public boolean isSettingValid(String settingName, String value) throws SettingsException;

  /**
   * Checks if setting is read only.
   *
   * @param settingName
   *          the setting name
   * @return true, if is setting read only
   * @throws SettingsException
   *           the settings exception
   */
  public boolean isSettingReadOnly(String settingName) throws SettingsException;

  /**
   * Checks if setting is write only.
   *
   * @param settingName
   *          the setting name
   * @return true, if is setting write only
   * @throws SettingsException
   *           the settings exception
   */
  public boolean isSettingWriteOnly(String settingName) throws SettingsException;

  /**
   * Sets the setting with the given value.
   *
   * @param settingName
   *          the setting name
   * @param value
   *          the value
   * @throws SettingsException
   *           the settings exception
   */
  public void setSetting(String settingName, String value) throws SettingsException;

  /**
   * Set multiple settings.
   *
   * @param settings
   *          setting names and the respective values
   * @throws SettingsException
   */
  public void setSettings(Map<String, String> settings) throws SettingsException;

  /**
   * Process settings.
   *
   * @param settings
   *          setting names and the respective values
   * @return Map<String, String> in the case of a "get" query will return key-value json
   * @throws ConnectionException
   * @throws SettingsException
   */
  public Map<String, String> processSettingsViaMap(Map<String, String> settings) throws ConnectionException, SettingsException;
}
