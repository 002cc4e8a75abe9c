package com.zebra.sdk.settings;

/**
 * One entry of the printer's allconfig listing, e.g.
 * {"value":"6","type":"integer","range":"2-12","access":"RW","clone":true,"archive":true}.
 * Only these six properties have getters, so that the JSON written back from a settings map parses again.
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

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The printer's type name, e.g. "enum", "integer", "double", "string" or "bool".
   */
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * "min-max" for numbers and string lengths, a comma-separated list for enum and bool.
   */
  public String getRange() {
    return range;
  }

  public void setRange(String range) {
    this.range = range;
  }

  /**
   * "R", "W" or "RW".
   */
  public String getAccess() {
    return access;
  }

  public void setAccess(String access) {
    this.access = access;
  }

  public boolean isClone() {
    return clone;
  }

  public void setClone(boolean clone) {
    this.clone = clone;
  }

  public boolean isArchive() {
    return archive;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }
}
