package com.zebra.sdk.printer.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a File. close() does nothing because each stream from openInputStream belongs to its
 * caller.
 */
public class ZebraFileConnectionImpl implements ZebraFileConnection
{
	private File decoratedFileConnection = null;

	public ZebraFileConnectionImpl(String fileName)
	{
		decoratedFileConnection = new File(fileName);
	}
	
	/**
	 * Closes the connection
	 */
	public void close()
	{
		// Do nothing
	}

	/**
	 * Returns the size of the connection
	 * @return the size of the connection
	 */
	public int fileSize()
	{
		// length() is a long, so sizes above Integer.MAX_VALUE are truncated by the cast. A
		// missing file gives 0.
		return (int) decoratedFileConnection.length();
	}

	/**
	 * Opens a new InputStream connection
	 * @return a new InputStream connection
	 * @throws IOException if an I/O error occurs
	 */
	public InputStream openInputStream() throws IOException
	{
		InputStream fileConnectionInputStream;
		try
		{
			fileConnectionInputStream = new FileInputStream(decoratedFileConnection);
		}
		catch (FileNotFoundException e)
		{
			// Rethrown as a plain IOException that keeps only the message.
			throw new IOException(e.getMessage());
		}
		return fileConnectionInputStream;
	}
}
