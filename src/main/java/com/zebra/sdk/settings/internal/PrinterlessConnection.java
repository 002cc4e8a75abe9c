package com.zebra.sdk.settings.internal;

import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.ConnectionWithWriteLogging;
import com.zebra.sdk.comm.LogStreamException;
import com.zebra.sdk.comm.ResponseValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * A connection without a printer behind it. Data written to it is recorded, and the data given
 * at construction is returned on the first read.
 * 
 * There are never more than one response from a printerless connection.
 *
 */
public class PrinterlessConnection implements ConnectionWithWriteLogging {
  
  /**
   * Collects everything written on this connection.
   */
  ByteArrayOutputStream baos = new ByteArrayOutputStream();

  /**
   * Log stream.
   */
  private OutputStream myWriteLogStream;
  
  /**
   * Holds the given data.
   */
  private byte[] dataToReturnOnEveryRead;

  /**
   * Constructor.
   */
  public PrinterlessConnection() {
    // Without stored data no response is ever given: bytesAvailable is 0 and read returns null.
    this.dataToReturnOnEveryRead = null;
  }

  /**
   * Constructor.
   *
   * @param dataToReturnOnEveryRead
   *          the data to return on every read
   */
  public PrinterlessConnection(byte[] dataToReturnOnEveryRead) {
    // The array is kept as given, not copied, and is handed out once by the first read.
    this.dataToReturnOnEveryRead = dataToReturnOnEveryRead;
  }

  /**
   * Write to log.
   *
   * @param buffer
   *          the data to write
   * @param startIndex
   *          the start index
   * @param length
   *          the length
   */
  @SneakyThrows
  private void writeToLogStream(byte[] buffer, int startIndex, int length) {
    // Logging is optional. Without a stream, writes are only recorded in baos.
    if (this.myWriteLogStream == null) {
      return; // Nothing to do here.
    }
    try {
      this.myWriteLogStream.write(buffer, startIndex, length);
    } catch (IOException e) {
      // By this point the data is already in baos, so a log failure does not lose the recorded
      // write.
      throw new LogStreamException("Error writing to log: " + e.getLocalizedMessage());
    }
  }

  @Override
  public void addWriteLogStream(OutputStream writeLogStream) {
    this.myWriteLogStream = writeLogStream;
  }

  @Override
  public int bytesAvailable() {
    // Reports the size of the pending response: its full length before the first read, 0 after.
    if (dataToReturnOnEveryRead != null) {
      return dataToReturnOnEveryRead.length;
    } else {
      return 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Method stub.
  }

  @Override
  public ConnectionReestablisher getConnectionReestablisher(long timeToWait) {
    // No reestablisher exists for this connection, so callers always get null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxTimeoutForRead() {
    // Both timeouts are fixed at 10. The setters ignore their arguments, so these getters never
    // change.
    return 10;
  }

  /**
   * Gets the simpleConnectionName.
   *
   * @return String simpleConnectionName
   */
  @Override
  public String getSimpleConnectionName() {
    return null;
  }

  /**
   * Returns a String of all the data that has been written on this connection object.
   *
   * @return the stuff written on the connection
   */
  public String getStuffWrittenOnConnection() {
    return baos.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTimeToWaitForMoreData() {
    return 10;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConnected() {
    // Always reports connected, so isConnected checks pass without a device.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void open() {
    // Method stub.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void read(OutputStream outputStream) {
    // Method stub.
  }

  /**
   * Return the stored data in the instance dataToReturnOnEveryRead
   * 
   * @see com.zebra.sdk.comm.Connection#read()
   */
  @Override
  public byte[] read() {
    // One-shot read: the stored array itself is returned and then dropped, so every later read
    // returns null.
    if (dataToReturnOnEveryRead != null) {
      byte[] response = dataToReturnOnEveryRead;
      dataToReturnOnEveryRead = null;
      return response;
    } else {
      return null;
    }
  }
  
  @Override
  public int readChar() {
    // There is no character stream, so this always reports end of stream.
    return -1;
  }

  /**
   * Not supported for this connection.
   */
  @Override
  public void sendAndWaitForResponse(OutputStream dataToWrite, InputStream responseStream, int backoffDelay, int startReadTimeout, String endOfMessageDelimiter) {
    write(responseStream);
  }

  /**
   * Returns the byte array as if it was the response from writing data to the connection.
   * 
   * @see com.zebra.sdk.comm.Connection#sendAndWaitForResponse(byte[], int, int, String)
   */
  @Override
  public byte[] sendAndWaitForResponse(byte[] buffer, int maxTimeoutForRead, int timeToWaitForMoreData, String messageEndDelimeter) {
    // Records the request, then returns the one-shot response. The delimiter and timeouts are
    // ignored.
    write(buffer, 0, buffer.length);
    return read();
  }

  /**
   * Not supported for this connection.
   */
  @Override
  public void sendAndWaitForValidResponse(OutputStream outputStream, InputStream inputStream, int backoffDelay, int startReadTimeout, ResponseValidator validator) {
    // Method stub.
  }

  @Override
  public byte[] sendAndWaitForValidResponse(byte[] buffer, int maxTimeoutForRead, int timeToWaitForMoreData, ResponseValidator validator) {
    // The validator and timeouts are ignored. The stored response is returned unchecked, or null
    // after the first exchange.
    write(buffer, 0, buffer.length);
    return read();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMaxTimeoutForRead(int maxTimeoutForRead) {
    // Method stub.
  }

  @Override
  public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
    // Method stub.
  }

  /**
   * Not supported for this connection.
   */
  @Override
  public void waitForData(int startReadTimeout) {
    // Method stub.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write(InputStream inputStream) {
    // Method stub.
  }

  /**
   * This will mimic writing a zpl command to a physical device. Like writing to a device,
   * contents written to this connection are not related to the data that is returned when read from it afterwards.
   * 
   * @see com.zebra.sdk.comm.Connection#write(byte[])
   */
  @Override
  public void write(byte[] zplCmd) {
    // Recorded before logging, so the data is kept even if the log write throws.
    baos.write(zplCmd, 0, zplCmd.length);
    this.writeToLogStream(zplCmd, 0, zplCmd.length);
  }

  /**
   * Mimic written data.
   * 
   * This will mimic writing a zpl command to a physical device. Like writing to a device,
   * contents written to this connection are not related to the data that is returned when read from it afterwards.
   * 
   * @see com.zebra.sdk.comm.Connection#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buffer, int offset, int length) {
    baos.write(buffer, offset, length);
    this.writeToLogStream(buffer, offset, length);
  }

}
