package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;

/**
 * The Class PrinterOperationCaresAboutLinkOsVersion.
 *
 * @param <T>
 *          the generic type
 */
public abstract class PrinterOperationCaresAboutLinkOsVersion<T> extends PrinterOperationBase<T> {

  protected LinkOsInformation linkOsInformation;

  public PrinterOperationCaresAboutLinkOsVersion(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsVersion) {
    super(connection, printerLanguage);
    this.linkOsInformation = linkOsVersion;
  }

  /**
   * True for 2.5 and up. Major 2 needs minor 5 or more, and any major of 3 or higher qualifies.
   * For example, 2.4 gives false, 2.5 gives true and 3.0 gives true.
   */
  protected boolean isLinkOs2_5_OrHigher() {
    boolean isLinkOs2_5_OrHigher = false;
    if (linkOsInformation.getMajor() == 2) {
      isLinkOs2_5_OrHigher = linkOsInformation.getMinor() >= 5;
    } else
      isLinkOs2_5_OrHigher = linkOsInformation.getMajor() >= 3;
    return isLinkOs2_5_OrHigher;
  }

  /**
   * Only multichannel connections are changed. On 2.5 or higher the status channel is used if
   * open; older firmware is moved to the printing channel.
   */
  protected void selectProperChannel() {

    // Check if this is a Multichannel Connection.
    // For Network - Get sub connection
    if (connection instanceof MultichannelConnection) {

      if (isLinkOs2_5_OrHigher()) {

        // Select the status channel port.
        selectStatusChannelIfOpen();

      } else {

        // Selects the Printing channel port.
        connection = ((MultichannelConnection) connection).getPrintingChannel();
      }
    }
  }
}
