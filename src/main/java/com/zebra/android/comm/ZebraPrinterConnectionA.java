/*
 * Adapts the legacy connection interface onto a newer SDK Connection held as a delegate. Each
 * operation forwards to the delegate, and any ConnectionException it raises is rethrown as
 * ZebraPrinterConnectionException carrying only its localized message. Subclasses supply the
 * concrete ConnectionA through the protected constructor. The same delegate is handed out by
 * getConvertedNewStyleConnection, so factories can build SDK printers on the very connection this
 * wrapper opens and closes.
 */
package com.zebra.android.comm;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionA;
import com.zebra.sdk.comm.ConnectionException;

public abstract class ZebraPrinterConnectionA implements ZebraPrinterConnection {

	/**
	 * Assigned only by the constructor, and read by every method, so open, read, write and close
	 * all act on one underlying connection.
	 */
	Connection delegate;
	
	protected ZebraPrinterConnectionA(ConnectionA connection)
	{
		delegate = connection;
	}

	public int bytesAvailable() throws ZebraPrinterConnectionException {
		try {
			return delegate.bytesAvailable();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}

	public void close() throws ZebraPrinterConnectionException
	{
		try {
			delegate.close();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}
	
	
	@Override
	public Connection getConvertedNewStyleConnection() {
		return delegate;
	}

	public int getMaxTimeoutForRead() {
		return delegate.getMaxTimeoutForRead();
	}

	public int getTimeToWaitForMoreData() {
		return delegate.getTimeToWaitForMoreData();
	}

	public boolean isConnected() {
		return delegate.isConnected();
	}

	public void open() throws ZebraPrinterConnectionException {
		try {
			delegate.open();
		} catch (ConnectionException e) {			
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		}
	}

	public byte[] read() throws ZebraPrinterConnectionException {
		try {
			return delegate.read();
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		}
	}

	public void waitForData(int timeToWait) throws ZebraPrinterConnectionException {
		try {
			delegate.waitForData(timeToWait);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		}	
	}

	public void write(byte[] data) throws ZebraPrinterConnectionException {
		try {
			delegate.write(data);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		}		
	}

	/**
	 * The offset and length go to the delegate unchanged; no range check happens here.
	 */
	public void write(byte[] data, int offset, int length)	throws ZebraPrinterConnectionException {
		try {
			delegate.write(data, offset, length);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage()); 
		}					
	} 

}
