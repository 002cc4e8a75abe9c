package com.zebra.smb.sdk.internal;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The transport beneath a printer connection. Its streams carry raw printer data, and the read
 * timeout limits how long blocking reads can wait.
 */
public interface ZebraSocket {

	/**
	 * Connects the socket to a destination.
	 */
	public void connect();

	/**
	 * Closes the socket and all IO
	 */
	public void close();

	/**
	 * @return The output stream that is connected to the printer
	 */
	public OutputStream getOutputStream();

	/**
	 * @return The input stream that is connected to the printer
	 */
	public InputStream getInputStream();

	/**
	 * Set read timeout for the connection
	 * 
	 * @param timeout
	 *            Time to wait before a read call returns
	 */
	public void setReadTimeout(int timeout);
}
