package com.zebra.sdk.settings;

/**
 * The destination of a printer alert, kept as the printer's own token (e.g. "SNMP" or "TCP"). toString gives the token
 * back, as it is written in the alerts.add value.
 */
public final class AlertDestination {

  private final String sgdToken;

  private AlertDestination(String sgdToken) {
    this.sgdToken = sgdToken;
  }

  /**
   * Creates the destination for a token read from or sent to the printer.
   */
  public static AlertDestination createAlertDestination(String sgdToken) {
    return new AlertDestination(sgdToken);
  }

  @Override
  public String toString() {
    return sgdToken;
  }
}
