package com.zebra.sdk.settings;

/**
 * Thrown when printer settings cannot be read, written or found.
 */
public class SettingsException extends Exception {

  private static final long serialVersionUID = 1L;

  public SettingsException(String message) {
    super(message);
  }
}
