/*
 * Reads, adds and clears alert configurations on a printer through JSON get and set commands. Each
 * request goes through ConnectionUtil.selectConnection and waits for a reply that JsonValidator
 * accepts. Reads parse the pipe-delimited alerts.configured value into PrinterAlert objects, and
 * writes send one alerts.add set command per alert. sendAlertsViaSgd and removeAllAlerts store the
 * selected connection back in the field, so later calls reuse it, while getConfiguredAlerts keeps
 * its selection local.
 */
package com.zebra.sdk.settings.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.settings.AlertCondition;
import com.zebra.sdk.settings.AlertDestination;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class AlertsUtilLinkOs.
 */
public class AlertsUtilLinkOs {

  private Connection connection;

  public AlertsUtilLinkOs(Connection connection) {
    this.connection = connection;
  }

  public AlertsUtilLinkOs(ZebraPrinterLinkOs linkOsPrinter) {
    this.connection = linkOsPrinter.getConnection();
  }

  /**
   * Builds the comma-separated alerts.add value. For example, an alert with on-set true, on-clear
   * false and port 9100 gives condition,destination,Y,N,address,9100,N,name, where the seventh
   * field is the literal N for every alert.
   */
  private String getAlertSgdValue(PrinterAlert alert) {
    String onSet = (alert.isOnSet() ? "Y" : "N");
    String onClear = (alert.isOnClear() ? "Y" : "N");

    // alert value format: [condition],[destination],[on set],[on clear],[destination address],[port number],[is enabled],[Alert ID String]
    return alert.getCondition() + "," + alert.getDestinationAsSgdString() + "," + onSet + "," + onClear + "," + alert.getDestinationAddress() + ","
        + alert.getPort() + "," + "N" + "," + alert.getSgdName();
  }

  private ArrayList<PrinterAlert> getConfiguredAlerts() throws ConnectionException, ZebraIllegalArgumentException {
    ArrayList<PrinterAlert> alertList = new ArrayList<PrinterAlert>();
    Connection conn = ConnectionUtil.selectConnection(connection);
    String alertsQuery = "{}{\"alerts.configured\":null}";
    // The {} prefix followed by a key with a null value is a get request, and the reply is parsed
    // into a key-value map.
    byte[] bytes = conn.sendAndWaitForValidResponse(alertsQuery.getBytes(), conn.getMaxTimeoutForRead(), conn.getTimeToWaitForMoreData(), new JsonValidator());
    Map<String, String> alertsMap = JsonHelper.parseGetResponse(bytes);
    String alertsValue = alertsMap.get("alerts.configured");
    // If there are configured alerts on the printer, they will be returned in a long, pipe-delimited string.
    // The alerts are in the form <condition>,<destination>,<on set>,<on clear>,<destination address>,<port number>,<is enabled>
    // Each connected alert will contain an additional value at the end to identify it as a Connected Alert.
    if (!alertsValue.trim().equals("")) {
      String alerts[] = alertsValue.split("\\|");
      for (String alertString : alerts) {
        String alert[] = alertString.split(",");

        if ((alert.length == 7) || (alert.length == 8)) {
          AlertCondition condition = AlertCondition.createAlertCondition(alert[0]);
          AlertDestination destination = AlertDestination.createAlertDestination(alert[1]);
          // Only an exact "Y" gives true, and any other text, including lowercase, gives false.
          boolean onSet = (alert[2].equals("Y") ? true : false);
          boolean onClear = (alert[3].equals("Y") ? true : false);
          String destinationAddress = alert[4];
          // Port may not be numeric; falls back to 0 below
          String port = alert[5];
          boolean isEnabled = (alert[6].equals("Y") ? true : false);

          String alertId = "";
          if (alert.length > 7)
            alertId = alert[7];

          // A non-numeric port, such as an empty field, makes parseInt throw, and the alert is
          // then kept with port 0 instead of failing the read.
          try {
            alertList.add(new PrinterAlert(condition, destination, alertId, onSet, onClear, destinationAddress, Integer.parseInt(port), isEnabled));
          } catch (NumberFormatException nfe) {
            alertList.add(new PrinterAlert(condition, destination, alertId, onSet, onClear, destinationAddress, 0, isEnabled));
          }
        } else {
          // One entry without seven or eight fields throws and discards the alerts already parsed.
          throw new ZebraIllegalArgumentException("Invalid alert [" + alertString + "] from printer.");
        }
      }
    }

    return alertList;
  }

  private void sendAlertsViaSgd(List<PrinterAlert> alerts) throws ConnectionException {
    for (PrinterAlert alert : alerts) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      map.put("alerts.add", getAlertSgdValue(alert));
      // Each alert is sent as its own {}{"alerts.add":"..."} command, so a failure partway leaves
      // the earlier alerts added.
      byte[] cmdBytes = JsonHelper.buildSetCommand(map);
      connection = ConnectionUtil.selectConnection(connection);
      connection.sendAndWaitForValidResponse(cmdBytes, connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());
    }
  }

  /**
   * Convenience form that builds a fresh instance around connection for a single call.
   */
  public static void setAlerts(List<PrinterAlert> alerts, Connection connection) throws ConnectionException {
    new AlertsUtilLinkOs(connection).sendAlertsViaSgd(alerts);
  }

  public List<PrinterAlert> getAlerts() throws ConnectionException, ZebraIllegalArgumentException {
    return getConfiguredAlerts();
  }

  public void removeAllAlerts() throws ConnectionException {
    connection = ConnectionUtil.selectConnection(connection);
    // Sets alerts.configured to an empty string, and getConfiguredAlerts returns an empty list for
    // a blank value.
    String deleteAlerts = "{}{\"alerts.configured\":\"\"}";
    connection.sendAndWaitForValidResponse(deleteAlerts.getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());
  }

  public void setAlerts(List<PrinterAlert> alerts) throws ConnectionException {
    sendAlertsViaSgd(alerts);
  }
}
