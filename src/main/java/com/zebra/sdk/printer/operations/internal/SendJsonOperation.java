/*
 * Sends a JSON request to the printer and returns the reply as a string. It first checks that the
 * text is JSON, switches to the status channel when that channel is open, and refuses when the
 * printing channel is in line mode. It then waits for a reply that JsonValidator accepts.
 */
package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.JsonValidator;

import lombok.SneakyThrows;

/**
 * The Class SendJsonOperation.
 */
public class SendJsonOperation extends PrinterOperationBase<String> {

  private static final long serialVersionUID = -898265088329695L;
  String jsonDataToSend;

  public SendJsonOperation(Connection connection, PrinterLanguage printerLanguage, String jsonDataToSend) {
    super(connection, printerLanguage);
    this.jsonDataToSend = jsonDataToSend;
  }

  @Override
  @SneakyThrows
  public String execute() {

    // isValidJson skips one leading {} prefix, so "{}{...}" commands pass, while malformed text is
    // rejected before any I/O.
    if (!JsonHelper.isValidJson(jsonDataToSend)) {
      throw new ConnectionException("Invalid JSON request.");
    }

    selectStatusChannelIfOpen();
    if (isPrintingChannelInLineMode())
      throw new ConnectionException("Cannot send JSON over raw port when printer is in line print mode.");

    return new String(connection.sendAndWaitForValidResponse(this.jsonDataToSend.getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(),
        new JsonValidator()));
  }
}
