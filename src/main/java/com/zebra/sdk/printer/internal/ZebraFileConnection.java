package com.zebra.sdk.printer.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection to a local file.
 * 
 */
public interface ZebraFileConnection
{

	/**
	 * Closes the connection
	 */
	public void close();

	/**
	 * Returns the size of the connection
	 * @return the size of the connection
	 */
	public int fileSize();

	/**
	 * Opens a new InputStream connection
	 * @return a new InputStream connection
	 * @throws IOException if an I/O error occurs.
	 */
	public InputStream openInputStream() throws IOException;
}
