package com.zebra.sdk.settings.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;

import java.nio.charset.Charset;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Converts allconfig JSON from a printer into a map of settings, and the map back into allconfig JSON.
 */
public class SettingsBuilder {

  /**
   * Mapped Settings.
   */
  private Map<String, Setting> mySettingsMap;

  /**
   * parse fills this map in place. Entries are added and existing keys overwritten.
   */
  public SettingsBuilder(Map<String, Setting> settingMap) {
    this.mySettingsMap = settingMap;
  }

  /**
   * Doubles the backslash in the two-character sequences \b \f \n \r \t so Jackson keeps them as
   * literal text. For example, "a\nb" parses to a 4-character value containing a real backslash.
   * A backslash that is itself escaped (\\n) is left alone. removeExtraEscaping reverses this on
   * output.
   */
  private String escapeControlCharacters(String aText) {
    if (aText != null) {
      aText = aText.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\([bfnrt])", "$1\\\\\\\\$2");
    }
    return aText;
  }

  @SneakyThrows
  private void parseJsonToMap(String dataForObjectMapper) {
    TypeReference<Map<String, Map<String, Setting>>> typeRef = new TypeReference<Map<String, Map<String, Setting>>>() {};

    // escape control character sequences before parsing
    dataForObjectMapper = escapeControlCharacters(dataForObjectMapper);
    Map<String, Map<String, Setting>> returned = JacksonObjectMapperFactory.getInstance().readValue(dataForObjectMapper, typeRef);
    // Only the allconfig object is kept; other top-level keys are ignored.
    mySettingsMap.putAll(returned.get("allconfig"));
  }

  /**
   * Reverses escapeControlCharacters on serialized output. Jackson writes the kept backslash as
   * \\, and this turns it back into the single escape the printer sent.
   */
  private String removeExtraEscaping(String aText) {
    if (aText != null) {
      aText = aText.replace("\\\\b", "\\b");
      aText = aText.replace("\\\\f", "\\f");
      aText = aText.replace("\\\\n", "\\n");
      aText = aText.replace("\\\\r", "\\r");
      aText = aText.replace("\\\\t", "\\t");
    }
    return aText;
  }

  /**
   * Overridable, so the first decoding attempt can use a charset other than the platform default.
   */
  protected Charset getDefaultCharset() {
    return Charset.defaultCharset();
  }

  /**
   * Method to parse out a byte[] with a JSON configs response from a printer, so we can read it using Jackson.
   * The data is decoded with the default charset first and with UTF-8 if that fails.
   * @param data - byte[] with JSON in it (hopefully)
   * @throws ZebraIllegalArgumentException - if it can't read the data
   */
  public void parse(final byte[] data) throws ZebraIllegalArgumentException {
    String dataForObjectMapper = null;

    // first try the default charset
    try {
      // Any failure, parsing included, triggers the UTF-8 retry. Only the second failure's message
      // reaches the caller.
      dataForObjectMapper = new String(data, getDefaultCharset());
      this.parseJsonToMap(dataForObjectMapper);
    } catch (Exception e) {
      try {
        // if it fails retry decoding as UTF-8
        dataForObjectMapper = new String(data, "UTF-8");
        this.parseJsonToMap(dataForObjectMapper);
      } catch (Exception utf8Exception) {
        throw new ZebraIllegalArgumentException(utf8Exception.getLocalizedMessage());
      }
    }
  }

  /***
   * Method to parse the HashMap with printer settings into a escaped allconfig JSON string
   * @return a String with an escaped JSON for storage in a file
   */
  @SneakyThrows
  public String toAllconfigJson() {
    StringBuilder returnString = new StringBuilder();
    returnString.append("{ \"allconfig\":\n");
    // Writes the map indented and wraps it as { "allconfig": ... }, the shape parse expects.
    String fullJson = JacksonObjectMapperFactory.getInstance().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(mySettingsMap);
    returnString.append(removeExtraEscaping(fullJson));
    returnString.append("}");
    return returnString.toString();
  }

}
