package com.zebra.android.discovery;

/**
 * A network printer: its IP address and raw port.
 */
public class DiscoveredPrinterNetwork extends DiscoveredPrinter {

	public final int port;

	public DiscoveredPrinterNetwork(String address, int port) {
		super(address);
		this.port = port;
	}
}
