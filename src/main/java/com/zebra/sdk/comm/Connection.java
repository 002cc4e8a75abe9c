package com.zebra.sdk.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Enables developers to write applications that interact with a printer.
 *
 */
public interface Connection {

  /**
   * Opens the connection
   */
  public void open();

  /**
   * Closes the connection and terminates all threads used to communicate with a printer
   */
  public void close();

  /**
   * Returns whether the connection is currently open and thus able to send
   * data.
   * 
   * @return True if the connection is open and data can be sent. Returns false
   *         if the connection is closed and data can not be sent.
   */
  public boolean isConnected();

  /**
   * Returns a <code>String</code> describing this connection. This
   * <code>String</code> will always begin with the prefixID of the connections
   * data and then will have important information regarding the connection.
   * 
   * @return A <code>String</code> describing this connection.
   */
  public String toString();

  /**
   * Returns the maximum time in milliseconds that #read() will block waiting
   * for data if no data is currently available.
   * 
   * @return The max time in milliseconds that #read() will block waiting for data
   * if no data is currently available. 
   */
  public int getMaxTimeoutForRead();

  /** 
   * Returns the time in milliseconds for the connection to wait before #read()
   * returns if no data has arrived since previous arrival.
   * 
   * @return The time in milliseconds.
   */
  public int getTimeToWaitForMoreData();

  /**
   * Sets the maximum time to wait for data upon a call to #read(), #sendAndWaitForResponse().
   * 
   * @param maxTimeoutForRead - The number of milliseconds to wait.
   */
  public void setMaxTimeoutForRead(int maxTimeoutForRead);

  /**
   * Sets the number of milliseconds to wait after receiving data in #read(), #sendAndWaitForResponse()
   * 
   * @param timeToWaitForMoreData - The number of milliseconds to wait.
   */
  public void setTimeToWaitForMoreData(int timeToWaitForMoreData);

  /**
   * Returns a short name for this connection.
   * 
   * @return A String
   */
  public String getSimpleConnectionName();

  /**
   * Opens the InputStream, reads the bytes from said stream, and appends them to a ByteArrayOutputStream until said
   * InputStream is closed.
   * 
   * @param os - The OutputStream for which the reply will be written to.
   * 
   * @throws ConnectionException - Error reading from steam or the connection was closed.
   */
  public void read(OutputStream os) throws ConnectionException;
  
  /**
   * Reads the bytes from the stream and appends them to a ByteArrayOutputStream.
   * 
   * @return A byte[] that will be the reply.
   * 
   * @throws ConnectionException - Error reading from steam or the connection was closed.
   */
  byte[] read() throws ConnectionException;

  /**
   * Writes a byte[] out to a given connection.
   * 
   * @param data
   *          A stream of data to be written to the connection Write the given
   *          data out to a connection
   * @param offset
   *          The offset index into the data array to start writing from
   * @param length
   *          The number of bytes to write to the stream
   */
  void write(byte[] data, int offset, int length);

  /**
   * Writes a byte[] out to a given connection.
   * @param data
   *          The data to write out
   */
  void write(byte[] data);

  /**
   * Sends data, then, waits for a response utilizing timeouts. Catches and handles Exceptions being thrown
   * by send/response and ultimately throw a ConnectionException with the proper message to better troubleshoot
   * @param data - The data to write out.
   * @param maxTimeoutForRead - The number of milliseconds to retry to read data.
   * @param timeToWaitForMoreData - The number of milliseconds to wait before returning the reply once data has started streaming in.
   * @param friendlyErrorMessage - The message to return to the user.
   * 
   * @throws ConnectionException - Error reading from steam or the connection was closed.
   * 
   * @return byte[] - the message sent back by the connection.
   */
  public byte[] sendAndWaitForResponse(byte[] data, 
                                       int maxTimeoutForRead, 
                                       int timeToWaitForMoreData, 
                                       String friendlyErrorMessage) throws ConnectionException;

  /**
   * Sends data, then, waits for a response utilizing timeouts. Catches and handles Exceptions being thrown
   * by send/response and ultimately throw a ConnectionException with the proper message to better troubleshoot
   * @param ros - The OutputStream for which the reply will be written to.
   * @param ris - The InputStream for which the data is going to be read from
   * @param maxTimeoutForRead - The number of milliseconds to retry to read data.
   * @param timeToWaitForMoreData - The number of milliseconds to wait before returning the reply once data has started streaming in.
   * @param friendlyErrorMessage - The message to return to the user.
   * @throws ConnectionException - Error reading from steam or the connection was closed.
   */
  public void sendAndWaitForResponse(final OutputStream ros, 
                                     final InputStream ris, 
                                     int maxTimeoutForRead, 
                                     int timeToWaitForMoreData, 
                                     String friendlyErrorMessage) throws ConnectionException;

  /**
   * Checks to see if anything is in the inputStream that's attached to the client socket, if not, we wait.
   * @param maxTimeoutForRead
   */
  public void waitForData(int maxTimeoutForRead);
  
  /**
   * This method behaves like the other sendAndWaitForResponse method, except it will also validate
   * the response with the given validator before returning.
   * 
   * @param ros - The OutputStream for which the reply will be written to.
   * @param ris - The InputStream for which the data is going to be read from
   * @param maxTimeoutForRead
   * @param timeToWaitForMoreData
   * @param responseValidator 
   * @throws ConnectionException - Error reading from steam or the connection was closed.
   */
  public void sendAndWaitForValidResponse(OutputStream ros, InputStream ris, int maxTimeoutForRead, 
      int timeToWaitForMoreData, ResponseValidator responseValidator) throws ConnectionException;
  
  /**
   * @see #sendAndWaitForValidResponse(OutputStream, InputStream, int, int, ResponseValidator)
   */
  public byte[] sendAndWaitForValidResponse(final byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, ResponseValidator responseValidator) throws ConnectionException;
  
  /**
   * @return the number of characters available to read from the connection's input stream.
   */
  public int bytesAvailable();

  /**
   * @return the next character in the connection's input stream.
   */
  public int readChar();
  
  /**
   * @param in the {@link InputStream} to be used in the write call
   */
  public void write(InputStream in);
  

  /**
   * @param timeToWaitForConnectionInMilliseconds 
   * @return ConnectionReestablisher of supplied Connection which can
   * attempt to establish connection after connection is closed.
   */
  public ConnectionReestablisher getConnectionReestablisher(long timeToWaitForConnectionInMilliseconds) throws ConnectionException;
}
