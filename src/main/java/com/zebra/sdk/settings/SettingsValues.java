package com.zebra.sdk.settings;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.settings.internal.ConnectionUtil;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes setting values by SGD name, on the channel ConnectionUtil picks.
 * <p>
 * JSON ({@code {}{"<name>":null,...}} to read, {@code {}{"<name>":"<value>",...}} to write, one request each) is used
 * on a status channel, and on a printing channel of a Link-OS 2.5 or higher printer that is not in line print mode.
 * Otherwise each name goes as its own SGD getvar or setvar.
 */
public class SettingsValues {

  public SettingsValues() {
  }

  private boolean shouldUseSgd(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation) {
    return !(connection instanceof StatusConnection) && (printerLanguage == PrinterLanguage.LINE_PRINT || !isLinkOs2_5_OrHigher(linkOsInformation));
  }

  private boolean isLinkOs2_5_OrHigher(LinkOsInformation linkOsInformation) {
    if (linkOsInformation.getMajor() == 2) {
      return linkOsInformation.getMinor() >= 5;
    }
    return linkOsInformation.getMajor() >= 3;
  }

  /**
   * Returns the values of the named settings, keyed on the names. An empty list returns an empty map without asking
   * the printer.
   */
  public Map<String, String> getValues(List<String> sgdNames, Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation)
      throws ConnectionException, ZebraIllegalArgumentException {
    Map<String, String> values = new LinkedHashMap<String, String>();
    if (sgdNames.isEmpty()) {
      return values;
    }
    Connection conn = ConnectionUtil.selectConnection(connection);
    if (shouldUseSgd(conn, printerLanguage, linkOsInformation)) {
      for (String sgdName : sgdNames) {
        values.put(sgdName, SGD.GET(sgdName, conn));
      }
      return values;
    }
    byte[] response = conn.sendAndWaitForValidResponse(JsonHelper.buildQuery(sgdNames), conn.getMaxTimeoutForRead(), conn.getTimeToWaitForMoreData(),
        new JsonValidator());
    return JsonHelper.parseGetResponse(response);
  }

  /**
   * Writes the given values (each as its String.valueOf). Null values are skipped; if none is left nothing is sent.
   * On JSON a reply that is not a JSON object throws ZebraIllegalArgumentException.
   */
  public void setValues(Map<String, ?> values, Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsInformation)
      throws ConnectionException, ZebraIllegalArgumentException {
    Map<String, String> valuesToSet = new LinkedHashMap<String, String>();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      if (entry.getValue() != null) {
        valuesToSet.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    if (valuesToSet.isEmpty()) {
      return;
    }
    Connection conn = ConnectionUtil.selectConnection(connection);
    if (shouldUseSgd(conn, printerLanguage, linkOsInformation)) {
      for (Map.Entry<String, String> entry : valuesToSet.entrySet()) {
        SGD.SET(entry.getKey(), entry.getValue(), conn);
      }
      return;
    }
    byte[] response = conn.sendAndWaitForValidResponse(JsonHelper.buildSetCommand(valuesToSet), conn.getMaxTimeoutForRead(), conn.getTimeToWaitForMoreData(),
        new JsonValidator());
    JsonHelper.parseGetResponse(response);
  }
}
