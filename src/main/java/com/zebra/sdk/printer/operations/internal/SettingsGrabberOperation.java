/*
 * Fetches every printer setting as a name-to-Setting map. execute switches to the status channel
 * when it is open, refuses if the printing channel is in line mode, and then reads all settings
 * through ZebraSettingsListFromConnection on the chosen connection.
 */
package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.settings.internal.ZebraSettingsList;
import com.zebra.sdk.settings.internal.ZebraSettingsListFromConnection;

import java.util.Map;

/**
 * The Class SettingsGrabberOperation.
 */
public class SettingsGrabberOperation extends PrinterOperationBase<Map<String, Setting>> {

  private static final long serialVersionUID = 561030993363812422L;

  public SettingsGrabberOperation(Connection connection, PrinterLanguage printerLanguage) {
    super(connection, printerLanguage);
  }

  private void isOkToProceed() throws ConnectionException {
    if (isPrintingChannelInLineMode())
      throw new ConnectionException("Cannot retrieve settings from printer over printing channel when in line mode");
  }

  @Override
  public Map<String, Setting> execute() throws ConnectionException {

    selectStatusChannelIfOpen();
    isOkToProceed();

    ZebraSettingsList settingsList = new ZebraSettingsListFromConnection(connection);

    try {
      Map<String, Setting> settingsMap = settingsList.getAllSettings();
      // A null or empty map counts as a failure and is thrown as SettingsException, so it lands in
      // the catch below.
      if (settingsMap == null || settingsMap.isEmpty())
        throw new SettingsException("Error Retrieving Settings or No Printer Connection");
      return settingsMap;
    } catch (SettingsException e) {
      // Each SettingsException, including the one above, is rethrown as ConnectionException
      // carrying only its message.
      throw new ConnectionException(e.getLocalizedMessage());
    }
  }

}
