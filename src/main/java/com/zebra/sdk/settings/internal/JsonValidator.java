package com.zebra.sdk.settings.internal;

import com.zebra.sdk.comm.ResponseValidator;

/**
 * Accepts a reply as soon as the bytes received so far begin with one complete JSON value.
 */
public class JsonValidator implements ResponseValidator {

  @Override
  public boolean isResponseComplete(byte[] response) {
    return JsonHelper.isValidJson(response);
  }
}
