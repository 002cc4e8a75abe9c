package com.zebra.sdk.settings;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.operations.internal.SendJsonOperation;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Util class to fetch settings ranges using JSON commands.
 * Utility after fetching ranges will use Jackson to parse the JSON response into a HashMap of SettingName and Range for use on the client-side.
 */
public class SettingsRanges {
  private SettingsRanges() {}

  /**
   * Sends one JSON get for the range field of every name in list and returns a map of name to
   * range. Requires Link-OS 3.2 or later.
   */
  public static Map<String, String> getRanges(List<String> list, Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsVersion) {

    // Versions below 3.2 throw before anything is sent. For example, 2.9 and 3.1 fail, while 3.2
    // and 4.0 pass.
    if (linkOsVersion.getMajor() < 3 || (linkOsVersion.getMajor() == 3 && linkOsVersion.getMinor() < 2))
      throw new IllegalStateException("Not supported for LinkOS versions less than 3.2");

    // Comma-separated, quoted list of setting names
    StringBuilder settingNamesToQuery = new StringBuilder();

    for (String setting : list) {
      settingNamesToQuery.append("\"").append(setting).append("\",");
    }

    // Drops the trailing comma, so [a, b] becomes "a","b". An empty list leaves the name array
    // empty.
    if (settingNamesToQuery.length() > 0) {
      settingNamesToQuery = new StringBuilder(settingNamesToQuery.substring(0, settingNamesToQuery.length() - 1));
    }
    // Single quotes are swapped for double quotes before formatting, so setting names are inserted
    // verbatim. A name containing a quote makes the JSON invalid, and SendJsonOperation rejects
    // it.
    String jsonCommand = String.format("{}{'get':{ 'field': ['range'], 'name': [%s] }}".replace("'", "\""), settingNamesToQuery);
    SendJsonOperation sendJson = new SendJsonOperation(connection, printerLanguage, jsonCommand);
    return parseJsonForRanges(sendJson.execute());
  }

  /**
   * Expects an object mapping each name to an object with a range field. A name mapped to null
   * keeps a null value in the result.
   */
  @SneakyThrows
  public static Map<String, String> parseJsonForRanges(String jsonResult) {

    TypeReference<Map<String, Range>> typeRef = new TypeReference<Map<String, Range>>() {};
    Map<String, Range> rangeMap = JacksonObjectMapperFactory.getInstance().readValue(jsonResult, typeRef);
    Map<String, String> result = new HashMap<String, String>();

    for (String mapKey : rangeMap.keySet()) {
      Range currentRange = rangeMap.get(mapKey);
      if (currentRange != null)
        result.put(mapKey, currentRange.getRange());
      else
        result.put(mapKey, null);
    }

    return result;
  }

  /**
   * POJO to hold ranges. This should be easily converted to JSON using Jackson for this reason it's annotated with the annotations below.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
  private static class Range {
    String range;

    public Range() {
      this.range = null;
    }

    public Range(String range) {
      this.range = range;
    }

    public String getRange() {
      return range;
    }

    public void setRange(String range) {
      this.range = range;
    }
  }

}
