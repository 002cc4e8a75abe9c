package com.zebra.android.discovery;

/**
 * A Bluetooth printer: its MAC address and the name it shows.
 */
public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {

	public final String friendlyName;

	public DiscoveredPrinterBluetooth(String address, String friendlyName) {
		super(address);
		this.friendlyName = friendlyName;
	}
}
