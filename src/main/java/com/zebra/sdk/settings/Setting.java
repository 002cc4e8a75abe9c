package com.zebra.sdk.settings;

/**
 * One entry of the printer's allconfig listing, e.g.
 * {"value":"6","type":"integer","range":"2-12","access":"RW","clone":true,"archive":true}.
 * Only these six properties have getters, so that the JSON written back from a settings map parses again. Jackson
 * sets each through its private field, which a getter makes a property.
 */
public class Setting {

  private String value;
  private String type;
  private String range;
  private String access;
  private boolean clone;
  private boolean archive;

  public Setting() {
  }

  public String getValue() {
    return value;
  }

  /**
   * The printer's type name, e.g. "enum", "integer", "double", "string" or "bool".
   */
  public String getType() {
    return type;
  }

  /**
   * "min-max" for numbers and string lengths, a comma-separated list for enum and bool.
   */
  public String getRange() {
    return range;
  }

  /**
   * "R", "W" or "RW".
   */
  public String getAccess() {
    return access;
  }

  public boolean isClone() {
    return clone;
  }

  public boolean isArchive() {
    return archive;
  }
}
