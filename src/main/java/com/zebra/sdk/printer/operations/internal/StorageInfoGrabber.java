package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.StorageInfo;
import com.zebra.sdk.printer.internal.FileUtilZpl;

import java.util.List;

/**
 * The Class StorageInfoGrabber.
 */
public class StorageInfoGrabber extends PrinterOperationCaresAboutLinkOsVersion<List<StorageInfo>> {

  /**
   * Gets the storage info.
   *
   * @return the storage info
   * @throws ConnectionException
   *           the connection exception
   */
  private List<StorageInfo> getStorageInfo() throws ConnectionException {
    // On 2.5 or higher, storage info comes via SGD in line mode and via JSON otherwise. Older
    // firmware uses the plain getStorageInfo query on the channel chosen by selectProperChannel.
    FileUtilZpl fileUtilZpl = new FileUtilZpl(connection);
    if (isLinkOs2_5_OrHigher()) {

      // Link OS 2.5 or higher: SGD in line mode, JSON otherwise
      if (isPrintingChannelInLineMode()) {
        return fileUtilZpl.getStorageInfoViaSgd();
      } else {
        return fileUtilZpl.getStorageInfoViaJsonChannel();
      }
      // Link OS below 2.5
    } else {
      return fileUtilZpl.getStorageInfo();
    }
  }

  public StorageInfoGrabber(Connection connection, PrinterLanguage printerLanguage, LinkOsInformation linkOsVersion) {
    super(connection, printerLanguage, linkOsVersion);
  }

  /**
   * Checks apply only below 2.5. Such firmware cannot answer over the status channel, under the
   * line print language, or without an open connection. From 2.5 on, nothing is checked here.
   */
  private void isOkToProceed() throws ConnectionException {
    if (!isLinkOs2_5_OrHigher()) {

      // no status port
      if (this.connection instanceof StatusConnection) {
        throw new ConnectionException("Cannot retrieve storage info over the status channel on this version of firmware");
      }

      // no line print
      if (printerLanguage == PrinterLanguage.LINE_PRINT) {
        throw new ConnectionException("Cannot retrieve storage info when in line print mode on this version of firmware");
      }

      // Is there a connection?
      if (!connection.isConnected()) {
        throw new ConnectionException("Cannot retrieve storage info when there is no valid connection");
      }
    }
  }

  @Override
  public List<StorageInfo> execute() throws ConnectionException {
    // The channel is chosen before the checks, so the status-channel test sees the connection that
    // will actually be queried.
    selectProperChannel();
    isOkToProceed();
    return getStorageInfo();
  }

  @Override
  protected void selectProperChannel() {

    // Unlike the base version, the status channel is selected on 2.5+ whatever the connection
    // type. Only older firmware needs the multichannel switch.
    if (isLinkOs2_5_OrHigher()) {

      // Select the status channel port.
      selectStatusChannelIfOpen();

    } else {

      if (connection instanceof MultichannelConnection) {

        // Selects the Printing channel port.
        connection = ((MultichannelConnection) connection).getPrintingChannel();
      }
    }
  }
}
