package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

/**
 * Class for reestablishing a Link-OS {@link Connection}.
 */
public abstract class ConnectionReestablisherBase implements ConnectionReestablisher {
	protected Connection zebraPrinterConnection;
	protected long thresholdTime;
	protected long startTime;

	/**
	 * Class Constructor
	 * @param connection
	 * @param thresholdTime
	 */
	protected ConnectionReestablisherBase(Connection connection, long thresholdTime) {
		this.zebraPrinterConnection = connection;
		this.thresholdTime = thresholdTime;
	}

	/**
	 * Check for timeout
	 * @throws TimeoutException
	 */
	protected void timeoutCheck() throws TimeoutException {
		// startTime must be set by a wait method first; while it is still 0 the first check
		// throws. All times are milliseconds.
		long currentTime = System.currentTimeMillis();
		if (currentTime > startTime + thresholdTime) {
			throw new TimeoutException("Task timed out waiting for '" + zebraPrinterConnection + "' to come back online");
		}
	}

	/**
	 * Check if the printer is online through the {@link SGD} commands and returns the firmware version.
	 * @param conn
	 * @return The firmware Version
	 * @throws TimeoutException
	 */
	protected String waitForPrinterToComeOnlineViaSgdAndGetFwVer(Connection conn) throws TimeoutException {
		startTime = System.currentTimeMillis();
		
		String version = null;
		boolean gotVersion = false;
		
		while (!gotVersion) {
			try {
				conn.open();
				version = SGD.GET("appl.name", conn);
				// A blank reply counts as offline, so the loop retries.
				if (version == null || version.trim().isEmpty()) {
					throw new ConnectionException("Printer is not responding");
				}
				gotVersion = true;
			} catch (ConnectionException e1) {
				try {
					conn.close();
				} catch (ConnectionException e) {
					//swallow this
				}
				// Attempts are about 2.5 s apart, so a 60000 ms threshold allows roughly 24. The
				// check follows the sleep, so the wait can overrun the threshold by one attempt.
				Sleeper.sleep(2500);
	
				timeoutCheck();
			}
		}
		return version;
	}
}
