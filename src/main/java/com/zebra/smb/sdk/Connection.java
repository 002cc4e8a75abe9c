package com.zebra.smb.sdk;

import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.ResponseValidator;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic connection.
 */
public interface Connection {
  /**
   * Set time to wait for more data in read connections.
   *
   * @param time - time to wait in milliseconds.
   *             If '0' then ignore time since last data - read until data is ready to be read.
   */
  void setTimeToWaitForMoreData(int time);

  /**
   * Get the time that should be waited for more data from socket before completing a read.
   * 0 means complete read as soon as data begins to arrive.
   *
   * @return time to wait in milliseconds.
   */
  int getTimeToWaitForMoreData();

  /**
   * If data is streaming endlessly at least this much time we will aggregate it all.
   * If data exist for longer than the value here, we will start releasing the read after this time.
   *
   * @param ms - in milliseconds.
   */
  void setMaxTimeoutForRead(int ms);

  /**
   * If data is streaming endlessly at least this much time we will aggregate it all.
   * If data exist for longer than the value here, we will start releasing the read after this time.
   *
   * @return - in milliseconds.
   */
  int getMaxTimeoutForRead();

  /**
   * Send all data from input stream to output stream;.
   *
   * @param outs           - the output stream to send the data to.
   * @param ins            - the input stream with the data to send.
   * @param totalTimeoutMs - the total timeout to complete the operation in.
   * @param noDataTimeout  - the max time to wait between 'ticks' of data transferred.
   * @param retryText      - this text will be sent if the connection died and we need to reconnect.
   */
  void sendAndWaitForResponse(OutputStream outs, InputStream ins, int totalTimeoutMs, int noDataTimeout,
                              String retryText);

  /**
   * Send all data from input stream to output stream;.
   * If response is valid output, return the response, else throw exception.
   *
   * @param outs           - the output stream to send the data to.
   * @param ins            - the input stream with the data to send.
   * @param totalTimeoutMs - the total timeout to complete the operation in.
   * @param noDataTimeout  - the max time to wait between 'ticks' of data transferred.
   * @param validator      - validates the response is valid, and returns it.
   */
  void sendAndWaitForValidResponse(OutputStream outs, InputStream ins, int totalTimeoutMs,
                                   int noDataTimeout, ResponseValidator validator);

  /**
   * Send all data and wait for response.
   *
   * @param data           - data to send. Send all of this.
   * @param totalTimeoutMs - the total timeout to complete the operation in.
   * @param noDataTimeout  - the max time to wait between 'ticks' of data transferred.
   * @param retryText      - this text will be sent if the connection died and we need to reconnect.
   * @return response       - send to the caller.
   */
  byte[] sendAndWaitForResponse(byte[] data, int totalTimeoutMs, int noDataTimeout, String retryText);

  /**
   * Send all data and wait for response.
   * If response is valid output, return the response, else throw exception.
   *
   * @param data           - data to send. Send all of this.
   * @param totalTimeoutMs - the total timeout to complete the operation in.
   * @param noDataTimeout  - the max time to wait between 'ticks' of data transferred.
   * @param validator      - validates the response is valid, and returns it.
   * @return response       - send to the caller.
   */
  byte[] sendAndWaitForValidResponse(byte[] data, int totalTimeoutMs, int noDataTimeout, ResponseValidator validator);

  /**
   * Open a connection if not yet open.
   */
  void open();

  /**
   * Close this connection.
   * After close you can not send or receive data.
   * If you wish to reuse this connection use <code>open()</code> after calling close().
   */
  void close();

  /**
   * Get a new instance of <code>ConnectionReestablisher</code> for this connection type.
   *
   * @param timeout - timeout in milliseconds to use for connecting.
   * @return <code>ConnectionReestablisher</code> - caller should close it when done.
   */
  ConnectionReestablisher getConnectionReestablisher(long timeout);

  /**
   * Write data to the connection.
   *
   * @param data - data to write.
   */
  void write(byte[] data);

  /**
   * Write data from data source to the connection.
   *
   * @param ins - the input stream with the data to write.
   */
  void write(InputStream ins);

  /**
   * Write data to the connection.
   *
   * @param data   - data to send to port
   * @param offset - from where to start the data to sent
   * @param len    - number of bytes to be send
   */
  void write(byte[] data, int offset, int len);

  /**
   * Wait for data to be ready to read.
   *
   * @param time - time in milliseconds to wait. 0 is wait for ever.
   */
  void waitForData(int time);

  /**
   * Check if any data is available to be read in the buffer.
   * Resetting connection will clear the buffer.
   *
   * @return value > 0 if there is data. Otherwise 0.<br>
   * Note: Returning all the data from the device depends on the device speed, the nw speed between the device
   * and this machine and the speed of this machine so we will not return the exact number just that
   * there is data to be read.
   */
  int bytesAvailable();

  /**
   * Receive all that is available in the buffer and give it to the handler.
   *
   * @param outs - will be notified about the data that was received.
   */
  void read(OutputStream outs);

  /**
   * Reads all the data in current buffer and returns it.
   *
   * @return all the data in current buffer and returns it.
   */
  byte[] read();

  /**
   * Reads a byte of data from system.
   *
   * @return the next byte of data, or -1 if the end of the stream is reached.
   */
  int readChar();

  /**
   * Gets a simple version of this connection to be used by listeners when notified.
   *
   * @return a simple version of this connection to be used by listeners when notified.
   */
  String getSimpleConnectionName();

  /**
   * Check if this connection is connected.
   *
   * @return Check if this connection is connected.
   */
  boolean isConnected();

  /**
   * Object already supplies toString, so redeclaring it here forces no implementer to override it.
   * It only marks the text form as part of this contract.
   */
  @Override
  String toString();
}
