package com.zebra.sdk.settings;

/**
 * The condition of a printer alert, kept as the printer's own token (e.g. "PAPER OUT"). toString gives the token back,
 * as it is written in the alerts.add value.
 */
public final class AlertCondition {

  private final String sgdToken;

  private AlertCondition(String sgdToken) {
    this.sgdToken = sgdToken;
  }

  /**
   * Creates the condition for a token read from or sent to the printer.
   */
  public static AlertCondition createAlertCondition(String sgdToken) {
    return new AlertCondition(sgdToken);
  }

  @Override
  public String toString() {
    return sgdToken;
  }
}
