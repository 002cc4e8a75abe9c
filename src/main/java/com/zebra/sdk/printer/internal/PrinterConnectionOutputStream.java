package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * The {@code PrinterConnectionOutputStream} allows the user to write
 * to an output stream on an already open {@link Connection}
 * that leads to a Zebra printer.
 * </p>
 * <p>
 * <b>Note:</b> This class will not close your connection when you
 * finish the stream.
 * </p>
 */
public class PrinterConnectionOutputStream extends OutputStream {

	/**
	 * Neither close nor flush touches this connection. The caller opens and closes it through the
	 * methods below.
	 */
	private Connection printerConnection;

	/**
	 * Constructor.
	 * 
	 * @param inPrinterConnection
	 *            Initialized connection to the printer to be used as an
	 *            output stream.
	 */
	public PrinterConnectionOutputStream(Connection inPrinterConnection) {
		printerConnection = inPrinterConnection;
	}

	/**
	 * Constructor - creates a Connection from a connection string
	 * 
	 * @param connectionString
	 *            Connection string used to create the Connection
	 * @throws ConnectionException
	 *             Thrown if a non-valid connection string is passed in.
	 */
	public PrinterConnectionOutputStream(String connectionString) throws ConnectionException {
		printerConnection = ConnectionBuilderInternal.build(connectionString);
	}

	/**
	 * Closes the printer connection.
	 */
	public void closePrinterConnection() {
		printerConnection.close();
	}

	/**
	 * Opens the printer connection.
	 */
	public void openPrinterConnection() {
		printerConnection.open();
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Single-byte writes always throw, so only callers that use the array overloads will work.
		throw new IOException("This method is not implemented.");
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			printerConnection.write(buffer);
		} catch (ConnectionException e) {
			// Connection failures surface as IOException. Only the localized message is kept.
			throw new IOException(e.getLocalizedMessage());
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			printerConnection.write(buffer, offset, count);
		} catch (ConnectionException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}
}
