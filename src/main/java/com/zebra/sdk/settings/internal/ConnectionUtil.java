package com.zebra.sdk.settings.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.MultichannelConnection;

/**
 * Picks the channel that settings are read and written on.
 */
public class ConnectionUtil {

  private ConnectionUtil() {
  }

  /**
   * For a multichannel connection, its status channel if that is open, else its printing channel. Any other
   * connection is returned as it is.
   */
  public static Connection selectConnection(Connection connection) {
    if (connection instanceof MultichannelConnection) {
      MultichannelConnection multichannel = (MultichannelConnection) connection;
      if (multichannel.getStatusChannel().isConnected()) {
        return multichannel.getStatusChannel();
      }
      return multichannel.getPrintingChannel();
    }
    return connection;
  }
}
