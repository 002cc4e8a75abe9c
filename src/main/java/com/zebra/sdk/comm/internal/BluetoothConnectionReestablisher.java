/*
 * Rebuilds a Bluetooth connection to the same printer from the old connection's MAC address and
 * read timeouts. It then polls the new connection through the inherited SGD loop until the printer
 * reports its firmware version or the threshold time passes. Last, it hands a Link-OS printer
 * built on that connection to the caller's handler.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.concurrent.TimeoutException;

/**
 * Class for reestablishing a Link-OS Bluetooth {@link Connection}.
 */
public class BluetoothConnectionReestablisher extends ConnectionReestablisherBase {

	/**
	 * Class constructor
	 * @param connection The connection related to the printer
	 * @param thresholdTime The threshold time for this connection
	 */
	public BluetoothConnectionReestablisher(Connection connection, long thresholdTime) {
		super(connection, thresholdTime);
	}

	@Override
	public void reestablishConnection(PrinterReconnectionHandler handler) throws ConnectionException, ZebraPrinterLanguageUnknownException, TimeoutException {
		// The cast requires the connection given to the constructor to be a BluetoothConnection;
		// any other type throws ClassCastException here.
		BluetoothConnection bluetoothConnection = (BluetoothConnection) zebraPrinterConnection;
		String mac = bluetoothConnection.getMACAddress();
		int maxTimeoutForRead = bluetoothConnection.getMaxTimeoutForRead();
		int timeToWaitForMoreData = bluetoothConnection.getTimeToWaitForMoreData();
		Connection newConnection = new BluetoothConnection(mac, maxTimeoutForRead, timeToWaitForMoreData);
		
		// Opens the new connection, retrying every 2.5 s, and throws TimeoutException once
		// thresholdTime has elapsed.
		String firmwareVersion = waitForPrinterToComeOnlineViaSgdAndGetFwVer(newConnection);
		
		handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(newConnection)), firmwareVersion);
	}
	
}
