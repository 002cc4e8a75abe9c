/*
 * Receives SDK discovery callbacks and forwards them to a legacy DiscoveryHandler. Errors and the
 * finish signal pass straight through. Each found printer is rebuilt as a legacy Bluetooth or
 * network record before the legacy handler sees it.
 */
package com.zebra.android.printer.internal;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

public class LegacyDiscoveryHandlerConverter implements DiscoveryHandler {

	private com.zebra.android.discovery.DiscoveryHandler oldDiscoHandler;
	
	public LegacyDiscoveryHandlerConverter(com.zebra.android.discovery.DiscoveryHandler old)
	{
		oldDiscoHandler = old;
	}


	public void discoveryError(String message) {
		oldDiscoHandler.discoveryError(message);
	}


	public void discoveryFinished() {
		oldDiscoHandler.discoveryFinished();		
	}


	@Override
	public void foundPrinter(DiscoveredPrinter printer) {

		com.zebra.android.discovery.DiscoveredPrinter oldWay = null;
		
		
		// Every result that is not a Bluetooth printer is cast to DiscoveredPrinterNetwork.
		if (printer instanceof DiscoveredPrinterBluetooth)
		{
			DiscoveredPrinterBluetooth btPrinter = (DiscoveredPrinterBluetooth) printer;		
			oldWay = new com.zebra.android.discovery.DiscoveredPrinterBluetooth(btPrinter.address, btPrinter.friendlyName);
		}
		else {
			DiscoveredPrinterNetwork netPrinter = (DiscoveredPrinterNetwork) printer;
			// The port comes from the PORT_NUMBER entry of the discovery data map, parsed as
			// decimal; for example, "9100" gives 9100. A missing entry or non-numeric text makes
			// Integer.parseInt throw NumberFormatException before the handler is called.
			oldWay = new com.zebra.android.discovery.DiscoveredPrinterNetwork(netPrinter.address, Integer.parseInt(netPrinter.getDiscoveryDataMap().get("PORT_NUMBER")));
		}
		
		
		oldDiscoHandler.foundPrinter(oldWay);		
	}

}
