/*
 * Base for reestablishers that wait for a printer connection to come back. The polling method
 * records startTime, then repeatedly opens the connection and asks for "appl.name" over SGD. After
 * each failure it closes the connection and sleeps 2.5 s. timeoutCheck compares the clock against
 * startTime plus thresholdTime, so startTime must be set before it runs.
 */
package com.zebra.smb.sdk.internal;

import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.util.internal.Sleeper;
import com.zebra.smb.sdk.Connection;
import com.zebra.smb.sdk.ConnectionException;
import com.zebra.smb.sdk.SGD;

import java.util.concurrent.TimeoutException;

public abstract class ConnectionReestablisherBase implements ConnectionReestablisher {
	protected Connection zebraPrinterConnection;
	protected long thresholdTime;
	protected long startTime;

	protected ConnectionReestablisherBase(Connection connection, long thresholdTime) {
		this.zebraPrinterConnection = connection;
		this.thresholdTime = thresholdTime;
	}

	protected void timeoutCheck() {
		// thresholdTime is in milliseconds because it is compared with currentTimeMillis. A
		// threshold of 30000 fails on the first check made more than 30 s after the start.
		if (System.currentTimeMillis() > startTime + thresholdTime) {
			throw rethrowUnchecked(new TimeoutException("Task timed out waiting for '" + zebraPrinterConnection
					+ "' to come back online"));
		}
	}

	// Polls the printer via SGD until it answers or the threshold time elapses
	protected String waitForPrinterToComeOnlineViaSgdAndGetFwVer(Connection connection) {
		startTime = System.currentTimeMillis();
		while (true) {
			try {
				connection.open();
				String appVersion = SGD.GET("appl.name", connection);
				// A blank answer is treated like a failed connection, so it takes the same retry
				// path.
				if (appVersion == null || appVersion.trim().isEmpty()) {
					throw new ConnectionException("Printer is not responding");
				}
				return appVersion;
			} catch (ConnectionException e) {
				try {
					// Errors from closing are ignored so that the loop still retries.
					connection.close();
				} catch (Exception ignored) {

				}

			}

			Sleeper.sleep(2500);
			// The check runs only after sleeping, so the timeout can fire up to one sleep plus one
			// attempt past the threshold.
			timeoutCheck();
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
