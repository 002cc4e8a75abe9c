package com.zebra.sdk.settings.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;
import com.zebra.sdk.util.internal.StringUtilities;

import java.util.List;
import java.util.Map;

/**
 * The Class JsonHelper.
 */
public class JsonHelper {

  /**
   * Method to build a JSON Query based on {@code List<String> names}
   * 
   * @param names
   *          - list with all strings
   * @return byte[] with the query
   */
  public static byte[] buildQuery(List<String> names) {
    // Produces {}{"a":null,"b":null} for names a and b. Names are not escaped. Expects at least
    // one name, since deleteCharAt removes the trailing comma.
    StringBuilder commandToSend = new StringBuilder("{}{");
    for (String name : names) {
      commandToSend.append("\"");
      commandToSend.append(name);
      commandToSend.append("\":null,");
    }
    commandToSend.deleteCharAt(commandToSend.length() - 1);
    commandToSend.append("}");
    return commandToSend.toString().getBytes();
  }

  /**
   * Prefixes {} to the Jackson-written map. If serialization fails, the trace is printed and only
   * {} is returned.
   */
  public static byte[] buildSetCommand(Map<String, String> values) {
    StringBuilder commandToSend = new StringBuilder();
    commandToSend.append("{}");

    // build the json command
    try {
      commandToSend.append(JacksonObjectMapperFactory.getInstance().writeValueAsString(values));
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    return commandToSend.toString().getBytes();
  }

  /**
   * True only if, after one leading {} (the request prefix) is skipped, the string holds exactly one JSON value. Any
   * exception yields false.
   */
  public static boolean isValidJson(String jsonString) {
    boolean isValid = false;
    try {
      final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
      String body = jsonString.startsWith("{}") ? jsonString.substring(2) : jsonString;
      isValid = mapper.readTree(mapper.getFactory().createParser(body)) != null;
    } catch (Exception e) {
    }
    return isValid;
  }

  /**
   * Besides parsing, this requires a first token, so empty input yields false.
   */
  public static boolean isValidJson(byte[] jsonBytes) {
    boolean isValid = false;
    try {
      final ObjectMapper mapper = new ObjectMapper();
      JsonParser parser = mapper.getFactory().createParser(jsonBytes);
      mapper.readTree(jsonBytes);
      if (parser.nextToken() != null)
        isValid = true;
      else
        isValid = false;
    } catch (Exception e) {
    }
    return isValid;
  }

  /**
   * Parses the get response.
   *
   * @param response
   *          the response
   * @return the map<string,string>
   * @throws ZebraIllegalArgumentException
   */
  public static Map<String, String> parseGetResponse(final byte[] response) throws ZebraIllegalArgumentException {
    // Any parse failure becomes ZebraIllegalArgumentException carrying the raw response, decoded
    // with the platform charset.
    try {
      return StringUtilities.convertKeyValueJsonToMap(response);
    } catch (Exception e) {
      throw new ZebraIllegalArgumentException("Error processing response from device: [" + new String(response) + "]");
    }
  }
}
