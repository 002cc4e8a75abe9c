package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zebra.sdk.comm.internal.BluetoothConnectionReestablisher;
import com.zebra.sdk.comm.internal.BluetoothHelper;
import com.zebra.sdk.comm.internal.BluetoothZebraConnectorImpl;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.comm.internal.ZebraConnector;
import com.zebra.sdk.util.internal.RegexUtil;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.List;

/**
 * Connection on the printing channel, addressed by Bluetooth MAC. The friendly name is only filled
 * in between open() and close().
 */
public class BluetoothConnection extends ConnectionA {

  protected String macAddress;
  protected String friendlyName = "";

  /**
   * Creates a new instance to communicate on the {@link ConnectionChannel#PRINTING_CHANNEL}
   * Bluetooth channel of a Zebra printer with the given Bluetooth MAC address using the given timeouts.
   * 
   * @param macAddress A MAC address
   * @param maxTimeoutForRead The number of milliseconds to wait for a socket read to return a 
   * valid response
   * @param timeToWaitForMoreData The number of milliseconds to wait for further
   * socket data once data has started arriving.
   */
  public BluetoothConnection(String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
    // The address is formatted once for the connector and once for the field, so both always hold
    // the same string.
    this(new BluetoothZebraConnectorImpl(BluetoothHelper.formatMacAddress(macAddress),
        ConnectionChannel.PRINTING_CHANNEL), BluetoothHelper.formatMacAddress(macAddress),
        maxTimeoutForRead, timeToWaitForMoreData);
  }

  /**
   * Creates a new instance to communicate on the {@link ConnectionChannel#PRINTING_CHANNEL}
   * Bluetooth channel of a Zebra printer with the given Bluetooth MAC address using the default 
   * timeouts. 
   * @param macAddress A MAC address
   */
  public BluetoothConnection(String macAddress) {
    // Defaults are 5000 ms for a read to start answering and 500 ms of silence to end it. The
    // ConnectionInfo constructor uses the same pair.
    this(macAddress, 5000, 500);
  }

  /**
   * Parses a <code>String</code> looking for the data it needs. The <code>ConnectionInfo</code>
   * object should exist in a string as the first argument. The pay load of the
   * <code>ConnectionInfo</code> should leave some data that tells the
   * <code>ConnectionFactory</code> who to send it to and gives it all the parameters it needs to work.
   * 
   * @param connectionInfo The <code>ConnectionInfo</code>
   * @throws NotMyConnectionDataException if the <code>ConnectionInfo</code>'s data doesn't
   * work for this <code>Connection</code>.
   */
  protected BluetoothConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
    String data = connectionInfo.getMyData();

    // Index 1 is the optional "BT:" prefix and index 2 the address, so "BT:00:11:22:33:44:55"
    // yields "00:11:22:33:44:55". A "BT_STATUS:" string fails this and the last pattern.
    List<String> matches = RegexUtil.getMatches("^\\s*(" + getConnectionBuilderPrefix() + ":)?([a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2}:[a-fA-F0-9]{2})\\s*$", data);
    if (matches.size() != 3) {
      // For parameter strings, index 2 is the text between "mB=" and the first following "&".
      matches = RegexUtil.getMatches("(.*)mB=(.*?)&(.*)", data);
      if (!matches.isEmpty()) {
        // Parameter string such as "mB=00:11:22:33:44:55&..."; only the address after "mB=" is used
      } else {
        // As a last resort, any colon-free text, optionally after "BT:", is taken as the address
        // and left to formatMacAddress.
        matches = RegexUtil.getMatches("^\\s*(" + getConnectionBuilderPrefix() + ":)?([^:]+)\\s*$", data);
        if (matches.isEmpty()) {
          throw new NotMyConnectionDataException("BT Connection doesn't understand " + data);
        }
      }
    }

    // Every accepted pattern puts the address at index 2.
    this.macAddress = BluetoothHelper.formatMacAddress(matches.get(2));
    this.zebraConnector = new BluetoothZebraConnectorImpl(this.macAddress, ConnectionChannel.PRINTING_CHANNEL);
    this.maxTimeoutForRead = 5000;
    this.timeToWaitForMoreData = 500;
  }

  /**
   * Constructor used internally
   * @param connector The <code>ZebraConnector</code>
   * @param macAddress The MAC Address
   * @param maxTimeoutForRead The max time to wait for a Read
   * @param timeToWaitForMoreData The max time to wait for more data
   */
  protected BluetoothConnection(ZebraConnector connector, String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
    this.zebraConnector = connector;
    this.macAddress = macAddress;
    this.maxTimeoutForRead = maxTimeoutForRead;
    this.timeToWaitForMoreData = timeToWaitForMoreData;
  }

  @Override
  public void open() {
    // Discovery is cancelled first because an active Bluetooth scan slows connection setup.
    cancelBluetoothDiscovery();
    super.open();

    // The name is read only after the socket is open. getName() can return null, which toString()
    // then shows as "null".
    friendlyName = getFriendlyNameFromDevice();
  }

  @Override
  public void close() {

    // While connected, close() blocks for five seconds before tearing down. A closed connection
    // skips the wait.
    if (isConnected == true) {
      Sleeper.sleep(5000L);
    }

    friendlyName = "";
    super.close();
  }

  /**
   * Returns the Bluetooth MAC address of this connection
   * 
   * @return A String containing the MAC address of this connection.
   */
  public String getMACAddress() {
    return this.macAddress;
  }

  /**
   * Returns the friendly name of the Bluetooth device we are connected to
   * 
   * @return A String containing the friendly name of the Bluetooth device we
   *         are connected to
   */
  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Cancels Bluetooth discovery, if an adapter is present, before the connection is opened.
   */
  private void cancelBluetoothDiscovery() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      adapter.cancelDiscovery();
    }
  }
  
  @Override
  public String toString() {
        // Always starts with "Bluetooth:". While closed the name is empty, e.g.
        // "Bluetooth:00:11:22:33:44:55:".
        return "Bluetooth" + ":" + this.getMACAddress() + ":" + this.getFriendlyName();
    }

  @Override
  public String getSimpleConnectionName() {
    return this.getMACAddress() + ":" + this.getFriendlyName();
  }

  private static String getConnectionBuilderPrefix() {
    return "BT";
  }

  /**
   * Use the Bluetooth API to get the friendly name of this device.
   */
  private String getFriendlyNameFromDevice() {
    String friendlyName = null;
    try {
      // getRemoteDevice throws IllegalArgumentException for an address Android rejects, and that
      // is surfaced as a ConnectionException.
      BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.macAddress);
      friendlyName = device.getName();
    } catch (IllegalArgumentException e) {
      // rethrow never returns. The outer throw only tells the compiler this path ends.
      throw rethrow(new ConnectionException("Error reading from connection: " + e.getMessage()));
    }
    return friendlyName;
  }
  
  /**
   * @param timeToWait the time to wait for re-connect
   * @return ConnectionReestablisher of supplied Connection which can
   * attempt to establish connection after connection is closed.
   */
  @Override
  public ConnectionReestablisher getConnectionReestablisher(long timeToWait) {
      return new BluetoothConnectionReestablisher(this, timeToWait);
  }

  /**
   * Throws the given exception without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so open() needs no throws clause. The
    // cast is erased at runtime.
    throw (T) thrown;
  }
}
