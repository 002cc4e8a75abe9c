package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Main interface for managing printer connection communications. 
 */
public interface ConnectionI extends Connection {
	/**
	 * Sets the max data to write in a one time
	 * @param maxDataToWrite Max data to write in a one time
	 */
	public void setMaxDataToWrite(int maxDataToWrite);
	
	/**
	 * Returns the manufacturer name of the printer connected to.
	 * 
	 * @return The name of the manufacturer
	 */
	public String getManufacturer();
	
	/**
	 * Gets the max amount of data that can be sent in a 
	 * single chunk. 
	 * 
	 * @return The max number of bytes to write at one time
	 */
	public int getMaxDataToWrite();
	
	/**
	 * Reads a specified number of bytes from a connection, 
	 * mainly used for communication from printer to PC.
	 * 
	 * @param numberBytesToRead
	 * @return the bytes read from the connection
	 * @throws ConnectionException 
	 */
	public byte[] read(int numberBytesToRead) throws ConnectionException;
	
	/**
	 * Reads a specified number of bytes from a connection, 
	 * mainly used for communication from printer to PC.
	 * 
	 * @param numberBytesToRead
	 * @param disableParityReading
	 * 
	 * @return the bytes read from the connection 
	 */
	public byte[] read(int numberBytesToRead, boolean disableParityReading);

	/**
	 * Set the read time out for the connection
	 * @param maxTimeoutForRead Read timeout time
	 */
	public void setReadTimeout(int maxTimeoutForRead);
}
