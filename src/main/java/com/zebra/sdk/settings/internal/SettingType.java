package com.zebra.sdk.settings.internal;

/**
 * The value type of a setting, as SNMP reads and writes it.
 */
public enum SettingType {
  STRING,
  INTEGER,
  ENUM
}
