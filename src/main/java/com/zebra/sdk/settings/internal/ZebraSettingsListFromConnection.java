package com.zebra.sdk.settings.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes a printer's settings over JSON, on the channel ConnectionUtil picks.
 * <p>
 * All settings come from {@code {}{"allconfig":null}}, whose reply is {@code {"allconfig":{"<name>":{...},...}}}.
 * Values are read with {@code {}{"<name>":null,...}} and written with {@code {}{"<name>":"<value>",...}}. The range,
 * type and access of a setting are looked up in the last allconfig read (read once if there is none yet); the values
 * are always read from the printer.
 */
public class ZebraSettingsListFromConnection implements ZebraSettingsList {

  /**
   * "min-max", each bound an optionally signed, optionally decimal number, e.g. "0-30" or "-10.5-10.5".
   */
  private static final Pattern MIN_MAX_RANGE = Pattern.compile("(-?\\d+(?:\\.\\d+)?)-(-?\\d+(?:\\.\\d+)?)");

  private Connection connection;

  /**
   * The last allconfig read; null until the first read and after the connection changes.
   */
  private Map<String, Setting> lastSettingsRead = null;

  public ZebraSettingsListFromConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * Changes the connection and forgets the settings read over the old one.
   */
  public void setConnection(Connection connection) {
    this.connection = connection;
    this.lastSettingsRead = null;
  }

  private byte[] sendJson(byte[] request) throws ConnectionException {
    Connection conn = ConnectionUtil.selectConnection(connection);
    return conn.sendAndWaitForValidResponse(request, conn.getMaxTimeoutForRead(), conn.getTimeToWaitForMoreData(), new JsonValidator());
  }

  /**
   * Reads every setting from the printer, in the printer's order.
   */
  @Override
  public Map<String, Setting> getAllSettings() throws SettingsException {
    Map<String, Setting> settings = new LinkedHashMap<String, Setting>();
    try {
      new SettingsBuilder(settings).parse(sendJson("{}{\"allconfig\":null}".getBytes()));
    } catch (ConnectionException | ZebraIllegalArgumentException e) {
      throw new SettingsException(e.getMessage());
    }
    lastSettingsRead = settings;
    return settings;
  }

  public Map<String, String> getAllSettingValues() throws SettingsException {
    Map<String, String> values = new LinkedHashMap<String, String>();
    for (Map.Entry<String, Setting> entry : getAllSettings().entrySet()) {
      values.put(entry.getKey(), entry.getValue().getValue());
    }
    return values;
  }

  public Set<String> getAllSettingIds() throws SettingsException {
    return getAllSettings().keySet();
  }

  private Setting getSetting(String settingName) throws SettingsException {
    if (lastSettingsRead == null) {
      getAllSettings();
    }
    Setting setting = lastSettingsRead.get(settingName);
    if (setting == null) {
      throw new SettingsException("Invalid setting: " + settingName);
    }
    return setting;
  }

  public String getSettingRange(String settingName) throws SettingsException {
    return getSetting(settingName).getRange();
  }

  public String getSettingType(String settingName) throws SettingsException {
    return getSetting(settingName).getType();
  }

  public boolean isSettingReadOnly(String settingName) throws SettingsException {
    return "R".equals(getSetting(settingName).getAccess());
  }

  public boolean isSettingWriteOnly(String settingName) throws SettingsException {
    return "W".equals(getSetting(settingName).getAccess());
  }

  /**
   * Checks a value against the setting's type and range: "integer" and "double" must parse and lie inside "min-max";
   * "enum" and "bool" must be one of the comma-separated range; a "string" length must lie inside "min-max". A range
   * that is not "min-max" sets no bounds, and other types accept any value.
   */
  public boolean isSettingValid(String settingName, String value) throws SettingsException {
    Setting setting = getSetting(settingName);
    String type = setting.getType();
    String range = setting.getRange();
    if ("integer".equals(type) || "double".equals(type)) {
      double number;
      try {
        number = "integer".equals(type) ? Long.parseLong(value) : Double.parseDouble(value);
      } catch (NumberFormatException e) {
        return false;
      }
      return isInRange(number, range);
    } else if ("enum".equals(type) || "bool".equals(type)) {
      return range != null && Arrays.asList(range.split(",")).contains(value);
    } else if ("string".equals(type)) {
      return isInRange(value.length(), range);
    }
    return true;
  }

  private boolean isInRange(double number, String range) {
    Matcher matcher = MIN_MAX_RANGE.matcher(range == null ? "" : range);
    if (!matcher.matches()) {
      return true;
    }
    return number >= Double.parseDouble(matcher.group(1)) && number <= Double.parseDouble(matcher.group(2));
  }

  public String getValue(String settingName) throws ConnectionException, ZebraIllegalArgumentException {
    return getValues(Collections.singletonList(settingName)).get(settingName);
  }

  public Map<String, String> getValues(List<String> settingNames) throws ConnectionException, ZebraIllegalArgumentException {
    return JsonHelper.parseGetResponse(sendJson(JsonHelper.buildQuery(settingNames)));
  }

  public void setSetting(String settingName, String value) throws SettingsException {
    setSettings(Collections.singletonMap(settingName, value));
  }

  /**
   * Writes all the values in one request and waits for the printer's JSON reply.
   */
  public void setSettings(Map<String, String> settings) throws SettingsException {
    try {
      sendJson(JsonHelper.buildSetCommand(settings));
    } catch (ConnectionException e) {
      throw new SettingsException(e.getMessage());
    }
  }
}
