/*
 * Static entry point for legacy Bluetooth discovery. It wraps the caller's legacy handler in a
 * LegacyDiscoveryHandlerConverter and runs the SDK Bluetooth discoverer with it, so found printers
 * reach the legacy handler already translated. Connection failures are rethrown as the legacy
 * exception type.
 */
package com.zebra.android.discovery;

import android.content.Context;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.internal.LegacyDiscoveryHandlerConverter;
import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

	private BluetoothDiscoverer()
	{
		// Not to be called
	}
	
	public static void findPrinters(Context context, DiscoveryHandler oldDiscoHandler) throws ZebraPrinterConnectionException
	{
		LegacyDiscoveryHandlerConverter newDiscoveryHandler = new LegacyDiscoveryHandlerConverter(oldDiscoHandler);
		
		try {
			com.zebra.sdk.printer.discovery.BluetoothDiscoverer.findPrinters(context, newDiscoveryHandler);
		} catch (ConnectionException e) {
			throw new ZebraPrinterConnectionException(e.getLocalizedMessage());
		}
	}
}
